/*
 * Advice that runs after every OperationStep.postExecute and reports which branch the step's
 * return code selected. The first call loads settings once into static fields from tcr.properties
 * or tcrEclipse.properties, or, when neither is on the classpath, from a local service on port
 * 9528. With a properties file, the names of monitored operations are fetched by HTTP POST, and
 * steps of those operations are sent at once over a new socket. With the local service, every step
 * is queued through OpStepSendMessage and may also be appended to a local file. Each message is a
 * run of '@'-terminated fields.
 */
package com.icbc.by.ebank.studio.tcr.runtime.aspect;

import com.ibm.btt.base.BTTOperation;
import com.ibm.btt.base.DataField;
import com.ibm.btt.base.OperationStep;
import com.icbc.by.util.string.StringUtils;
import com.icbc.ecmp.newbase.ICBCServerOperation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * @see OperationStep.postExecute()方法之后的切面
 */
@Aspect
public class OperationStepAspect {

	/**
	 * Set true before loading starts, so loading is never retried, even after a partial or failed
	 * load; later calls use whatever state was reached.
	 */
	private static boolean isInitTcr = false;
	private static boolean isTesting = false;
	private static String appType = null;
	private static HashSet<String> opNameSet = new HashSet<String>();
	private static boolean isDebuging = false;
	private static boolean isLogLocal = false;

	private static String tcrHost = null;
	private static String tcrPort = null;
	private static String ipFieldName = null;

	private static Socket socket = null;
	private static DataOutputStream serverOut = null;
	private static DataInputStream serverIn = null;

	private final static int TIMEOUT_TCP = 30000;
	/**
	 * True when neither properties resource is found; settings then come from the local service,
	 * and reports go through the queued sender.
	 */
	public static boolean inEclipse = false;

	@Pointcut(value = "(execution(public void com.ibm.btt.base.OperationStep.postExecute(java.lang.Object)) && target(opStep))", argNames = "opStep")
	void postExecuteOpStep(OperationStep opStep) {
	}

	@After(value = "postExecuteOpStep(opStep)", argNames = "opStep")
	public void afterPostExecute(OperationStep opStep) {
		InputStream is = null;
		if (!isInitTcr) {
			isInitTcr = true;
			is = getClass().getResourceAsStream("/tcr.properties");
			if (is == null) {
				is = getClass().getResourceAsStream("/tcrEclipse.properties");
			}
			if (is == null)
				inEclipse = true;

			if (inEclipse) {
				String systemString = "";

				System.err.print("tcr---------未找到tcr.properties文件。");
				tcrDebug("tcr-----------未找到tcrEclipse.properties，现从Eclipse服务中读取相应参数。");

				// The service's reply must arrive in one read of at most 1024 bytes.
				byte[] bytes = new byte[1024];

				try {
					socket = new Socket("127.0.0.1", 9528);
					socket.setSoTimeout(TIMEOUT_TCP);
					serverOut = new DataOutputStream(socket.getOutputStream());
					serverIn = new DataInputStream(socket.getInputStream());

					String send = "getTcrInfo";
					serverOut.write(send.getBytes());

					serverIn.read(bytes);
				} catch (UnknownHostException e) {
					System.err.print(e.getMessage());
				} catch (IOException e) {
					System.err.print(e.getMessage());
				} finally {
					// Closing the socket also closes both streams built on it.
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception e) {
						}
					}
				}

				// The reply format is "<length>$<payload>"; for example, "11$a@b@c@d@e@f" gives
				// sendLength 11 and the payload "a@b@c@d@e@f". The text before the first '$' must
				// parse as an int.
				int idx = 0;
				int sendLength = -1;
				for (; idx < bytes.length; idx++) {
					if (bytes[idx] == '$') {
						String lenStr = new String(bytes, 0, idx);
						sendLength = Integer.parseInt(lenStr);
						break;
					}
				}
				// With no '$' (no service, or no length in its reply) there are no settings, and
				// testing stays off.
				if (sendLength < 0)
					return;
				systemString = new String(bytes, idx + 1, sendLength);

				// Fields in order: appType, host, port, and then three flags (testing, debug
				// output, local logging) that are on only for the exact text "true". At least six
				// fields are expected.
				String[] s = StringUtils.split(systemString, "@");
				appType = s[0];
				tcrHost = s[1];
				tcrPort = s[2];

				if ("true".equals(s[3]))
					isTesting = true;
				else
					isTesting = false;

				if ("true".equals(s[4]))
					isDebuging = true;
				else
					isDebuging = false;

				if ("true".equals(s[5]))
					isLogLocal = true;
				else
					isLogLocal = false;

				// The queued sender uses the service's host and port; tcrPort must parse as an
				// int.
				OpStepSendMessage.getInstance().setTcrInfo(tcrHost, Integer.parseInt(tcrPort), appType);

			} else {
				Properties p = new Properties();
				try {
					p.load(is);

					// isDebuging and isTesting are read with get() and compared directly, so a
					// file without them throws; the catch below then ends loading.
					if (p.get("isDebuging").equals("true"))
						isDebuging = true;

					tcrDebug("tcr--------conf initialization ok!");

					if (p.get("isTesting").equals("true")) {
						isTesting = true;
						opNameSet = new HashSet<String>();
						appType = p.getProperty("appType");
						tcrHost = p.getProperty("tcrHost");
						tcrPort = p.getProperty("tcrPort");
						ipFieldName = p.getProperty("ipFieldName");
						HttpClient client = new HttpClient();
						// The operation list is requested at the opInfoAddress path on
						// tcrHost:tcrPort, with appType as the only parameter.
						client.getHostConfiguration().setHost(tcrHost, Integer.parseInt(tcrPort));
						PostMethod httppost = new PostMethod(p.getProperty("opInfoAddress"));
						httppost.setParameter("appType", appType);
						client.executeMethod(httppost);
						String result = httppost.getResponseBodyAsString();

						// Line breaks are stripped before splitting on '|'. StringTokenizer also
						// skips empty tokens, so "opA|\r\n|opB" yields opA and opB.
						result = result.replaceAll("\r\n", "");
						result = result.replaceAll("\r", "");
						result = result.replaceAll("\n", "");

						List opList = new ArrayList();
						StringTokenizer st = new StringTokenizer(result, "|");
						while (st.hasMoreTokens()) {
							opList.add(st.nextToken());

						}
						tcrDebug("tcr--------oplist initialization ok!" + opList.size());
						for (int i = 0; i < opList.size(); i++) {
							opNameSet.add(opList.get(i).toString());
						}

						tcrDebug("tcr-----------" + opNameSet.toString());

						// An empty list turns testing off, so later steps skip all reporting.
						if (opNameSet.isEmpty()) {
							tcrDebug("tcr-----------暂无需要监控的交易.");
							isTesting = false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		}

		if (isTesting) {
			if (!inEclipse) {
				// Only steps whose operation name is exactly one of the listed names are reported.
				if (opNameSet.contains(opStep.getOperation().getName())) {
					tcrDebug("tcr---------" + opStep.getOperation().getName() + " begin routing!!");
					try {
						int StepRC = 0;

						// For appType "5" the operation is cast to ICBCServerOperation, and for
						// any other value to BTTOperation. A mismatched type throws, and the catch
						// below prints it.
						if ((appType != null) && ("5".equals(appType))) {
							StepRC = ((ICBCServerOperation) opStep.getOperation()).getOperationStepRC();
						} else {
							StepRC = ((BTTOperation) opStep.getOperation()).getOperationStepRC();
						}

						// Target lookup order: onNDo for return code N, then onOtherDo, then
						// "next" if the step has no on…Do key at all. If such keys exist but none
						// matched, target stays null and nothing is sent. For example, RC 2 with
						// keys on0Do and onOtherDo=end gives onOtherDo="end".
						String onDo = "on" + StepRC + "Do";
						String target = (String) opStep.getParams().tryGetValueAt(onDo);
						if (target == null) {
							onDo = "onOtherDo";
							target = (String) opStep.getParams().tryGetValueAt(onDo);
						}
						if (target == null) {
							Enumeration e = opStep.getParams().getElements().keys();
							boolean hasSwitch = false;
							while (e.hasMoreElements()) {
								String temp = (String) e.nextElement();
								if (temp.startsWith("on") && temp.endsWith("Do")) {
									hasSwitch = true;
									break;
								}
							}
							if (!hasSwitch) {// 执行顺序走next
								target = "next";
							}
						}
						tcrDebug("tcr---------begin send tcr:" + opStep.getOperation().getName() + appType + opStep.getName() + opStep.getParams().tryGetValueAt("alias") + onDo + "=\"" + target + "\"");
						if (target != null) {
							// This host's own address is sent as the last field, after the client
							// IP.
							String ip = InetAddress.getLocalHost().getHostAddress();
							String sendinfo = "";
							// get opName
							sendinfo = sendinfo + opStep.getOperation().getName() + "@";
							// appType
							sendinfo = sendinfo + appType + "@";
							// step name
							sendinfo = sendinfo + opStep.getName() + "@";

							// step alias
							sendinfo = sendinfo + (opStep.getParams().tryGetValueAt("alias") == null ? "" : (String) opStep.getParams().tryGetValueAt("alias"));
							sendinfo = sendinfo + "@";

							// The message so far is op@appType@step@alias@onNDo="target"@, with an
							// empty alias when none is set.
							sendinfo = sendinfo + onDo + "=\"" + target + "\"" + "@";

							// Can never be null here, since getClientIp falls back to "localhost";
							// the check below only guards the concatenation.
							String custIp = getClientIp(opStep);

							if (custIp == null)
								custIp = "";

							sendinfo = sendinfo + custIp + "@";
							sendinfo = sendinfo + ip + "@";

							Socket sock = null;
							DataOutputStream out = null;
							try {
								// Connects to tcrHost on fixed port 9527; tcrPort is used only for
								// the HTTP request above. Each report uses a fresh connection with
								// a 4-byte length prefix.
								sock = new Socket(tcrHost, 9527);
								out = new DataOutputStream(sock.getOutputStream());
								// Both getBytes() calls use the platform default charset, so the
								// prefix matches the bytes written.
								out.writeInt(sendinfo.getBytes().length);
								out.write(sendinfo.getBytes());
								out.flush();
							} catch (UnknownHostException e) {
								System.err.print(e.getMessage());
							} catch (IOException e) {
								System.err.print(e.getMessage());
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
						tcrDebug("tcr---------" + opStep.getOperation().getName() + opStep.getName() + " send end");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// In this path no operation-name filter applies: every step is reported. The
				// message ends after the target field, and OpStepSendMessage then appends the user
				// name.
				try {
					int StepRC = 0;

					if ((appType != null) && ("5".equals(appType))) {
						StepRC = ((ICBCServerOperation) opStep.getOperation()).getOperationStepRC();
					} else {
						StepRC = ((BTTOperation) opStep.getOperation()).getOperationStepRC();
					}

					String onDo = "on" + StepRC + "Do";
					String target = (String) opStep.getParams().tryGetValueAt(onDo);
					if (target == null) {
						onDo = "onOtherDo";
						target = (String) opStep.getParams().tryGetValueAt(onDo);
					}
					if (target == null) {
						Enumeration e = opStep.getParams().getElements().keys();
						boolean hasSwitch = false;
						while (e.hasMoreElements()) {
							String temp = (String) e.nextElement();
							if (temp.startsWith("on") && temp.endsWith("Do")) {
								hasSwitch = true;
								break;
							}
						}
						if (!hasSwitch) {// 执行顺序走next
							target = "next";
						}
					}
					tcrDebug("tcr---------begin send tcr:" + opStep.getOperation().getName() + appType + opStep.getName() + opStep.getParams().tryGetValueAt("alias") + onDo + "=\"" + target + "\"");
					if (target != null) {
						String ip = InetAddress.getLocalHost().getHostAddress();
						String sendinfo = "";
						// get opName
						sendinfo = sendinfo + opStep.getOperation().getName() + "@";
						// appType
						sendinfo = sendinfo + appType + "@";
						// step name
						sendinfo = sendinfo + opStep.getName() + "@";

						// step alias
						sendinfo = sendinfo + (opStep.getParams().tryGetValueAt("alias") == null ? "" : (String) opStep.getParams().tryGetValueAt("alias"));
						sendinfo = sendinfo + "@";

						sendinfo = sendinfo + onDo + "=\"" + target + "\"" + "@";

						// The message is written to the local file first when enabled, then
						// queued; putMessage returns without waiting for the send.
						tcrLogLocal(sendinfo);
						OpStepSendMessage.getInstance().putMessage(sendinfo);
					}
					tcrDebug("tcr---------" + opStep.getOperation().getName() + opStep.getName() + " send end");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	private void tcrDebug(String s) {
		if (isDebuging)
			System.out.println(s);
	}

	/**
	 * Creates any missing parent directories and an empty file, so the writer can append to it.
	 */
	private static File getFile(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			File parent = file.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			file.createNewFile();
		}
		return file;
	}

	private void tcrLogLocal(String s) {
		if (isLogLocal) {
			FileWriter os = null;
			try {
				File file = getFile("C:/_ebdpTcrLog.log");
				// Opened in append mode, and entries are written with no line separator between
				// them.
				os = new FileWriter(file, true);
				os.write(s);
			} catch (IOException e) {
				System.out.println("写入数据文件发生错误：" + e.getMessage() + e.getStackTrace());
			} finally {
				try {
					os.flush();
					os.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private String getClientIp(OperationStep opStep) {
		String ip = null;
		try {
			// The context element named by ipFieldName is cast to DataField, and its private value
			// field is read through reflection.
			DataField field = (DataField) opStep.getOperation().getContext().tryGetElementAt(ipFieldName);
			Field m_Field = DataField.class.getDeclaredField("value");
			m_Field.setAccessible(true);
			ip = (String) m_Field.get(field);
		} catch (Exception e) {
			// Any failure, such as a missing element or a non-String value, is printed, and ip
			// stays null, which turns into "localhost" below.
			System.err.print("tcr---------获取客户端IP发生错误。");
		}
		if (ip == null)
			ip = "localhost";
		return ip;
	}

}
