package stub;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the TCR server and the local settings service, which are not available here.
 * Usage: TcrServer [-http PORT PATH] [-frames PORT]... [-settings appType@tcrHost@tcrPort@isTesting@isDebuging@isLogLocal] [APPTYPE=op|op]...
 * It answers a POST at PATH with the operation names listed for the posted appType (empty when
 * none are listed); prints each frame (4-byte big-endian length, then GBK bytes) that arrives at
 * each -frames port, or at 9527 when none is given, one a line; and with -settings answers "getTcrInfo" on
 * 127.0.0.1:9528 with "<length>$<settings>". It prints "ready" once all of them listen.
 */
public class TcrServer {

	public static void main(String[] args) throws Exception {
		final Map<String, String> lists = new HashMap<String, String>();
		List<Integer> framePorts = new ArrayList<Integer>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-http")) {
				HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[++i])), 0);
				http.createContext(args[++i], (HttpExchange ex) -> {
					String appType = null;
					String body = new BufferedReader(new InputStreamReader(ex.getRequestBody(), "ISO-8859-1")).readLine();
					for (String pair : String.valueOf(body).split("&")) {
						if (pair.startsWith("appType="))
							appType = URLDecoder.decode(pair.substring(8), "UTF-8");
					}
					byte[] reply = ("POST".equals(ex.getRequestMethod()) && lists.containsKey(appType) ? lists.get(appType) : "").getBytes("ISO-8859-1");
					ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
					ex.getResponseBody().write(reply);
					ex.close();
				});
				http.start();
			} else if (args[i].equals("-frames")) {
				framePorts.add(Integer.parseInt(args[++i]));
			} else if (args[i].equals("-settings")) {
				final String settings = args[++i];
				final ServerSocket server = new ServerSocket(9528, 50, InetAddress.getByName("127.0.0.1"));
				serve(server, (Socket s) -> {
					byte[] request = new byte[1024];
					int n = s.getInputStream().read(request);
					if (n > 0 && new String(request, 0, n, "GBK").equals("getTcrInfo")) {
						// One write, since the aspect takes the reply from a single read.
						s.getOutputStream().write((settings.length() + "$" + settings).getBytes("GBK"));
					}
				});
			} else {
				int eq = args[i].indexOf('=');
				lists.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		}
		if (framePorts.isEmpty())
			framePorts.add(9527);
		for (int port : framePorts) {
			serve(new ServerSocket(port), (Socket s) -> {
				DataInputStream in = new DataInputStream(s.getInputStream());
				try {
					while (true) {
						byte[] frame = new byte[in.readInt()];
						in.readFully(frame);
						System.out.println(new String(frame, "GBK"));
					}
				} catch (EOFException e) {
				}
			});
		}
		System.out.println("ready");
	}

	interface Handler {
		void handle(Socket s) throws Exception;
	}

	/**
	 * Accepts connections one at a time on a thread of its own, so they are handled in order.
	 */
	private static void serve(final ServerSocket server, final Handler handler) {
		new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					handler.handle(s);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
