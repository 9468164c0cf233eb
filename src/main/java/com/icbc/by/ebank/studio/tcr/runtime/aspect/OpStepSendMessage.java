/*
 * Sends text messages over TCP through a queue, so callers never wait on the network. putMessage
 * appends the local user name and queues the string. A daemon thread, started when the singleton
 * is built, pulls each entry and sends it on its own new connection. setTcrInfo changes the host
 * and port for later sends; until it is called the field defaults apply.
 */
package com.icbc.by.ebank.studio.tcr.runtime.aspect;

import com.icbc.by.util.Queue;
import com.icbc.by.util.string.StringUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class OpStepSendMessage {

	/**
	 * Created when the class loads, which also starts the worker, so there is one queue and one
	 * sending thread.
	 */
	private static OpStepSendMessage instance = new OpStepSendMessage();

	public static OpStepSendMessage getInstance() {
		return instance;
	}

	private String userName;
	private Queue queue;

	private String tcrHost = "203.0.113.10";
	private int port = 9527;
	private String appType = "";
	private final int TIMEOUT = 3000;

	/**
	 * Pull blocks until a message is queued, so messages go out one at a time in queue order; an
	 * interrupt is printed and the loop carries on. The thread is a daemon, so it does not keep
	 * the JVM alive.
	 */
	Thread t = new Thread() {

		public void run() {

			while (true) {
				try {
					// String.valueOf turns whatever the queue returns into text; sendMessage drops
					// empty strings.
					String s = String.valueOf(queue.pull());
					sendMessage(s);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	};

	private OpStepSendMessage() {
		try {
			userName = System.getProperty("user.name");
		} catch (Exception e) {
			// If reading the property throws, an empty suffix is used instead.
			userName = "";
		}
		queue = new Queue();
		// Daemon status must be set before start(); from here on the worker drains the queue.
		t.setDaemon(true);
		t.start();
	}

	public void setTcrInfo(String host, int port, String appT) {
		tcrHost = host;
		this.port = port;
		appType = appT;
	}

	public void putMessage(String s) {
		// Appended with no separator, so callers end their text with a delimiter, as the aspect's
		// '@'-terminated messages do.
		s = s + userName;
		try {
			queue.put(s);
		} catch (InterruptedException e) {
		}
	}

	private void sendMessage(String s) {
		Socket sock = null;
		DataOutputStream out = null;
		try {
			if (StringUtils.isEmpty(s))
				return;
			// Framing is a 4-byte big-endian length and then the GBK bytes; for example, "ab" goes
			// out as 00 00 00 02 61 62.
			sock = new Socket(tcrHost, port);
			sock.setSoTimeout(TIMEOUT);
			out = new DataOutputStream(sock.getOutputStream());
			byte[] b = s.getBytes("GBK");
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		} catch (UnknownHostException e) {
			System.err.print("tcr--------" + e.getMessage());
		} catch (IOException e) {
			System.err.print("tcr--------" + e.getMessage());
		} catch (Throwable t) {
			// Any other failure is printed and swallowed, so the worker thread keeps running.
			System.err.print("tcr--------");
			t.printStackTrace(System.err);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (sock != null) {
				try {
					sock.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
