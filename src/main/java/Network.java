import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Talks to the game server over HTTP. The server's address is the JAD property Game-URL.
 *
 * Each call asks for one path (login, connect, register or ping) with the values of configure()
 * and the phone's number as query parameters. The server answers one "name=value" line at a
 * time: "msg" lines while it works, then what it found, and "status" last (0 = done, else an
 * error code, with an "error" text when the server has one). Calls run on their own thread;
 * status is below 0 until the answer is in. Once in a game session, the server is asked every two
 * seconds whether the session still stands, and disconnected is set when it does not.
 *
 * It also posts the city guide's requests to its server (ResourceManager's), one at a
 * time from the guide's loader thread, and reports their progress to the screen that waits.
 */
final class Network {
	
	static final int PENDING = -1;
	// The status of a call that got no answer from the server
	static final int NO_ANSWER = 1;
	
	static volatile int status = 0;
	static volatile String message = "";
	static volatile boolean messageUpdated = false;
	static volatile String errorText;
	static volatile boolean firstLogin = false;
	static volatile boolean disconnected = false;
	static boolean debug = false;
	
	// The values configure() sends with every call
	static String query = "";
	// The phone's registered or known number, kept in the record "reg" once registered
	static String number;
	static boolean registered;
	static volatile String session;
	
	/**
	 * Sets what every call sends: protocol version, game, product, client id, build, device tag
	 * and the chosen language.
	 */
	static void configure(int protocol, String game, String product, String clientId, String build, String deviceTag, String language) {
		query = "v=" + protocol + "&game=" + encode(game) + "&product=" + encode(product) + "&client=" + encode(clientId)
				+ "&build=" + encode(build) + "&device=" + encode(deviceTag) + "&lang=" + encode(language);
		debug = "true".equals(Main.getProperty("Debug"));
		byte[] rec = Resources.loadRecord("reg");
		registered = rec != null;
		number = rec == null ? null : new String(rec);
	}
	
	/**
	 * 0 when this phone's number is registered with the game, else 1.
	 */
	static int checkRegistration() {
		return registered ? 0 : 1;
	}
	
	static void login() {
		call("login");
	}
	
	static void connect() {
		call("connect");
	}
	
	/**
	 * Registers the number typed, or with null the number the server already knows.
	 */
	static void register(String typed) {
		if (typed != null) {
			number = typed;
		}
		call("register");
	}
	
	/**
	 * Ends the session check when the game ends.
	 */
	static void close() {
		session = null;
	}
	
	private static void call(final String path) {
		status = PENDING;
		errorText = null;
		new Thread() {
			public void run() {
				Hashtable answer = ask(path);
				String s = (String) answer.get("status");
				if (s == null) {
					status = NO_ANSWER;
					return;
				}
				errorText = (String) answer.get("error");
				int code = Integer.parseInt(s);
				if (code == 0) {
					if (answer.get("registered") != null) {
						registered = answer.get("registered").equals("1");
					}
					if (answer.get("known") != null) {
						Session.numberKnown = answer.get("known").equals("1");
					}
					if (answer.get("number") != null) {
						number = (String) answer.get("number");
					}
					if (answer.get("first") != null) {
						firstLogin = answer.get("first").equals("1");
					}
					if (path.equals("register")) {
						registered = true;
					}
					// A registered number is kept, so that later starts connect at once.
					if (registered && number != null) {
						Resources.saveRecord("reg", number.getBytes(), 0, number.length());
					}
					if (answer.get("session") != null) {
						watch((String) answer.get("session"));
					}
				}
				status = code;
			}
		}.start();
	}
	
	// Asks the server every two seconds whether the session still stands.
	private static void watch(final String id) {
		session = id;
		new Thread() {
			public void run() {
				while (id.equals(session)) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) { }
					if (!id.equals(session)) {
						return;
					}
					String s = (String) ask("ping").get("status");
					if (!"0".equals(s) && id.equals(session)) {
						session = null;
						disconnected = true;
					}
				}
			}
		}.start();
	}
	
	/**
	 * One request; the answer's values by name. Each "msg" line becomes the message as it comes.
	 * An answer that does not arrive has no status.
	 */
	private static Hashtable ask(String path) {
		Hashtable answer = new Hashtable();
		HttpConnection c = null;
		InputStream in = null;
		try {
			String url = Main.getProperty("Game-URL") + path + "?" + query + "&number=" + encode(number)
					+ "&session=" + encode(session);
			c = (HttpConnection) Connector.open(url);
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				answer.put("status", String.valueOf(c.getResponseCode()));
				return answer;
			}
			in = c.openInputStream();
			StringBuffer line = new StringBuffer();
			for (int b; (b = in.read()) >= 0; ) {
				if (b != '\n') {
					line.append((char) b);
					continue;
				}
				String l = new String(line.toString().getBytes("ISO-8859-1"), "UTF-8");
				line.setLength(0);
				int eq = l.indexOf('=');
				if (eq > 0) {
					String name = l.substring(0, eq);
					String value = l.substring(eq + 1);
					answer.put(name, value);
					if (name.equals("msg")) {
						message = value;
						messageUpdated = true;
					}
				}
			}
		} catch (Exception e) {
			answer.remove("status");
		} finally {
			close(in, c);
		}
		return answer;
	}
	
	private static void close(InputStream in, HttpConnection c) {
		try {
			if (in != null) {
				in.close();
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) { }
	}
	
	private static String encode(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.') {
				b.append(c);
			} else {
				b.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
			}
		}
		return b.toString();
	}
	
	/**
	 * The guide download under way, and whether reset has dropped it.
	 */
	private static HttpConnection guideConnection;

	private static boolean guideCancelled;

	/**
	 * Drops the download under way; its fetch ends with status 1005.
	 */
	public static void reset() {
		guideCancelled = true;
		HttpConnection c = guideConnection;
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) { }
		}
	}

	/**
	 * POSTs the body to the url and returns the response, or null with status[0] set to the HTTP
	 * status, 1001 (no memory), 1004 (a failed connection) or 1005 (dropped by reset). Each name in
	 * headerNames is replaced by that response header's value.
	 */
	public static byte[] fetch(String url, byte[] body, int[] status, String[] headerNames, ResourceJob job) {
		guideCancelled = false;
		HttpConnection c = null;
		InputStream in = null;
		try {
			progress(job, 1, 0);
			c = (HttpConnection) Connector.open(url);
			guideConnection = c;
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setRequestProperty("Content-Length", Integer.toString(body.length));
			OutputStream out = c.openOutputStream();
			out.write(body);
			out.close();
			int code = c.getResponseCode();
			if (code != HttpConnection.HTTP_OK) {
				status[0] = guideCancelled ? 1005 : code;
				return null;
			}
			if (headerNames != null) {
				for (int i = 0; i < headerNames.length; i++) {
					headerNames[i] = c.getHeaderField(headerNames[i]);
				}
			}
			int length = (int) c.getLength();
			in = c.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream(length > 0 ? length : 1024);
			byte[] chunk = new byte[1024];
			int n;
			progress(job, 2, 0);
			while ((n = in.read(chunk)) != -1) {
				data.write(chunk, 0, n);
				if (length > 0) {
					progress(job, 2, data.size() * 100 / length);
				}
			}
			if (guideCancelled) {
				status[0] = 1005;
				return null;
			}
			return data.toByteArray();
		} catch (OutOfMemoryError e) {
			status[0] = 1001;
		} catch (Exception e) {
			status[0] = guideCancelled ? 1005 : 1004;
		} finally {
			guideConnection = null;
			close(in, c);
		}
		return null;
	}

	private static void progress(ResourceJob job, int stage, int percent) {
		if (job.callback != null) {
			job.callback.showProgress(job.jobType, 0, stage, percent);
		}
	}
}
