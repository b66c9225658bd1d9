/*
 * A background thread accepts the one session and reads it a byte at a time until the text ends in
 * CR LF, keeping that as loginLine. It then sends the first screen and appends every later byte to
 * received under that buffer's lock. The test thread reads and clears the buffer and can send
 * more, and any exception, such as from close(), ends the thread silently.
 */
package galreno.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Test helper: a host on a loopback port that takes one session, answers the login line with a screen and records what it gets. */
public class FakeHost implements AutoCloseable {

	public final ServerSocket server;
	private Socket session;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	public volatile String loginLine;

	public FakeHost(int port, String firstScreen) throws Exception {
		server = new ServerSocket(port);
		new Thread(() -> {
			try {
				session = server.accept();
				InputStream in = session.getInputStream();
				StringBuilder login = new StringBuilder();
				while (!login.toString().endsWith("\r\n"))
					login.append((char) in.read());
				loginLine = login.toString();
				send(firstScreen);
				int b;
				while ((b = in.read()) >= 0)
					synchronized (received) {
						received.write(b);
					}
			} catch (Exception closed) {
			}
		}).start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/**
	 * session is set by the background thread, so this works only after a client has connected.
	 */
	public void send(String data) throws Exception {
		OutputStream out = session.getOutputStream();
		out.write(data.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	public String received() {
		synchronized (received) {
			return received.toString(StandardCharsets.ISO_8859_1);
		}
	}

	public void clear() {
		synchronized (received) {
			received.reset();
		}
	}

	public void close() throws Exception {
		if (session != null)
			session.close();
		server.close();
	}
}
