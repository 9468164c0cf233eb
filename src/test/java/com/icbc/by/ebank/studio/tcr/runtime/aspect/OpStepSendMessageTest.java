/*
 * Checks that OpStepSendMessage, once given a TCR address, app type and a message, connects to
 * that address and writes one frame: a 4-byte big-endian length of the GBK bytes of the message
 * with the user name appended, then those bytes.
 */
package com.icbc.by.ebank.studio.tcr.runtime.aspect;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class OpStepSendMessageTest {

	@Test
	public void frameIsTheGbkLengthThenTheGbkBytes() throws Exception {
		try (ServerSocket tcr = new ServerSocket(0)) {
			OpStepSendMessage.getInstance().setTcrInfo("127.0.0.1", tcr.getLocalPort(), "3");
			OpStepSendMessage.getInstance().putMessage("op@3@查询@");
			byte[] message = ("op@3@查询@" + System.getProperty("user.name")).getBytes("GBK");
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			new DataOutputStream(expected).writeInt(message.length);
			expected.write(message);
			tcr.setSoTimeout(10000);
			try (Socket s = tcr.accept()) {
				// readAllBytes returns only when the sender closes the connection, so this also
				// requires the sender to write that one frame and then close.
				assertArrayEquals(expected.toByteArray(), s.getInputStream().readAllBytes());
			}
		}
	}
}
