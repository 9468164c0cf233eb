/*
 * Runs the operation-step aspect end to end. startServer launches TcrServer as a child process and
 * feeds each line it prints into a queue. runHost launches ExampleHost under the AspectJ weaver
 * agent, and expectFrames checks that queue. hostDir supplies the host's tcr.properties, or leaves
 * it out to exercise the settings-service mode. Each case starts the server before running the
 * host, so the ports are listening when the aspect connects.
 */
package com.icbc.by.ebank.studio.tcr.runtime.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Each case runs the example host in a JVM of its own under the weaver, so the aspect configures
 * itself afresh, with the TCR stand-in (and the settings stand-in) as its peers.
 */
public class OperationStepAspectTest {

	/**
	 * In TcrServer's APPTYPE=op|op form: appType 3 monitors pay and transfer.
	 */
	private static final String LIST = "3=pay|transfer";
	private Process server;
	private final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<String>();

	@After
	public void stopServer() throws Exception {
		// waitFor makes the next case's server able to bind the same fixed ports.
		server.destroy();
		server.waitFor();
	}

	private void startServer(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(java(), "-cp", new File("target/classes").getAbsolutePath(), "stub.TcrServer"));
		cmd.addAll(Arrays.asList(args));
		server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until every listener is up; since stderr is merged, a startup error arrives here
		// instead and fails the case.
		assertEquals("ready", out.readLine());
		// Keeps draining the server's output for the rest of the case; the loop ends when the
		// process is destroyed and the stream closes.
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					frames.add(line);
			} catch (Exception e) {
			}
		}).start();
	}

	/**
	 * Runs the host in dir, with dir on the classpath, and returns what it printed.
	 */
	private String runHost(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(java(), "-Dfile.encoding=UTF-8", "-javaagent:" + new File("target/lib/aspectjweaver.jar").getAbsolutePath(), "-cp",
				dir + File.pathSeparator + new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*", "stub.ExampleHost"));
		cmd.addAll(Arrays.asList(args));
		Process host = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(host.getInputStream().readAllBytes(), "UTF-8");
		host.waitFor();
		return out;
	}

	/**
	 * A host folder holding the sample tcr.properties with the given changes, or none when they are null.
	 */
	private File hostDir(String... replacements) throws Exception {
		File dir = Files.createTempDirectory("host").toFile();
		if (replacements != null) {
			// ISO-8859-1 maps each byte to one char and back, so any text that is not replaced is
			// written back byte for byte.
			String properties = new String(Files.readAllBytes(Paths.get("stubs/stub/tcr.properties")), "ISO-8859-1");
			// The arguments are old/new pairs, for example ("appType=3", "appType=5"); an odd
			// count throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < replacements.length; i += 2)
				properties = properties.replace(replacements[i], replacements[i + 1]);
			Files.write(new File(dir, "tcr.properties").toPath(), properties.getBytes("ISO-8859-1"));
		}
		return dir;
	}

	private void expectFrames(String... expected) throws Exception {
		for (String frame : expected)
			assertEquals(frame, frames.poll(10, TimeUnit.SECONDS));
		// Any frame beyond the expected ones, arriving within half a second, fails the case.
		assertNull(frames.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void monitoredOperationSendsEachStepToTcr() throws Exception {
		startServer("-http", "9580", "/tcr/opInfo", LIST, "5=other");
		// checkPin has RC 1 and no on1Do, so the target is onOtherDo="fail". transfer has RC 0, so
		// the target is on0Do="end". The client IP comes from -ip.
		String out = runHost(hostDir(), "-ip=192.0.2.7", "pay", "checkPin:1:on0Do=transfer:onOtherDo=fail:alias=Check", "transfer:0:on0Do=end");
		assertTrue(out, out.contains("tcr--------conf initialization ok!"));
		String local = InetAddress.getLocalHost().getHostAddress();
		expectFrames("pay@3@checkPin@Check@onOtherDo=\"fail\"@192.0.2.7@" + local + "@", "pay@3@transfer@@on0Do=\"end\"@192.0.2.7@" + local + "@");
	}

	@Test
	public void targetIsOnRcDoThenOnOtherDoThenNextWhenNoSwitch() throws Exception {
		startServer("-http", "9580", "/tcr/opInfo", LIST);
		// a takes on2Do. b has no on2Do, so it takes onOtherDo. c has a switch (on0Do) but neither
		// on1Do nor onOtherDo, so it sends nothing. d has no switch, so it goes to "next". Without
		// -ip, the client IP is localhost.
		runHost(hostDir(), "pay", "a:2:on2Do=x:onOtherDo=y", "b:2:on0Do=x:onOtherDo=y", "c:1:on0Do=x", "d:1:alias=D");
		String local = InetAddress.getLocalHost().getHostAddress();
		expectFrames("pay@3@a@@on2Do=\"x\"@localhost@" + local + "@", "pay@3@b@@onOtherDo=\"y\"@localhost@" + local + "@", "pay@3@d@D@onOtherDo=\"next\"@localhost@" + local + "@");
	}

	@Test
	public void operationNotListedSendsNothing() throws Exception {
		startServer("-http", "9580", "/tcr/opInfo", LIST);
		// query is not in the appType 3 list.
		runHost(hostDir(), "query", "a:0");
		expectFrames();
	}

	@Test
	public void appType5ReadsTheCodeThroughServerOperation() throws Exception {
		startServer("-http", "9580", "/tcr/opInfo", "5=pay");
		// As a plain BTTOperation the step code is not read for appType 5, so nothing is sent;
		// -server makes the operation an ICBCServerOperation.
		runHost(hostDir("appType=3", "appType=5"), "pay", "a:1:on1Do=x");
		expectFrames();
		runHost(hostDir("appType=3", "appType=5"), "-server", "pay", "a:1:on1Do=x");
		expectFrames("pay@5@a@@on1Do=\"x\"@localhost@" + InetAddress.getLocalHost().getHostAddress() + "@");
	}

	@Test
	public void configurationWithoutIsTestingOrWithAnEmptyListSendsNothing() throws Exception {
		startServer("-http", "9580", "/tcr/opInfo", LIST);
		// Removing isTesting=true disables sending; appType 7 has no list, so the reply is empty
		// and the host prints the message checked below.
		runHost(hostDir("isTesting=true", ""), "pay", "a:0");
		expectFrames();
		String out = runHost(hostDir("appType=3", "appType=7"), "pay", "a:0");
		assertTrue(out, out.contains("tcr-----------暂无需要监控的交易."));
		expectFrames();
	}

	@Test
	public void settingsServiceModeQueuesEveryStepAndLogsLocally() throws Exception {
		startServer("-frames", "9600", "-settings", "3@127.0.0.1@9600@true@false@true");
		File dir = hostDir((String[]) null);
		runHost(dir, "anyOp", "a:1:on1Do=b:alias=A", "b:0");
		String user = System.getProperty("user.name");
		// In this mode every step is sent whatever its operation, and each frame ends with the
		// user name.
		expectFrames("anyOp@3@a@A@on1Do=\"b\"@" + user, "anyOp@3@b@@onOtherDo=\"next\"@" + user);
		// With isLogLocal, the steps are appended without the user name to C:/_ebdpTcrLog.log,
		// resolved against the working directory dir.
		assertEquals("anyOp@3@a@A@on1Do=\"b\"@anyOp@3@b@@onOtherDo=\"next\"@", new String(Files.readAllBytes(Paths.get(dir.getPath(), "C:", "_ebdpTcrLog.log")), "UTF-8"));
	}

	@Test
	public void settingsServiceModeNotTestingOrUnreachableSendsNothing() throws Exception {
		// No server runs yet, so the request to the settings service fails.
		String out = runHost(hostDir((String[]) null), "anyOp", "a:0", "b:0");
		assertTrue(out, out.endsWith("Connection refused"));
		// isTesting is false here, so nothing may be sent.
		startServer("-frames", "9600", "-settings", "3@127.0.0.1@9600@false@false@false");
		runHost(hostDir((String[]) null), "anyOp", "a:0");
		expectFrames();
	}

	private static String java() {
		// Child processes use the same Java installation as the test.
		return System.getProperty("java.home") + "/bin/java";
	}

}
