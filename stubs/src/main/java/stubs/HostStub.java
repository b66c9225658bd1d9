// Stand-in for the host application that GalreNo connects to. It answers the port discovery of
// galreno.comms.ProtocolHandler.getConnectPorts ("Wws2" in, the session ports out, separated by
// char 253, on one line), takes the login line on the session port, sends the screen script it is
// given (Wyse 50 sequences and ESC F functions, ISO-8859-1), then echoes and prints the keys it
// receives.
// Usage: java -cp stubs.jar stubs.HostStub <discovery port 2300-2309> <session port> <script file>
package stubs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HostStub {

	private final ServerSocket discovery;
	private final ServerSocket sessions;
	private final File script;

	public HostStub(int discoveryPort, int sessionPort, File script) throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		discovery = new ServerSocket(discoveryPort, 5, local);
		sessions = new ServerSocket(sessionPort, 5, local);
		this.script = script;
		accept(discovery, this::discover);
		accept(sessions, this::session);
	}

	public int getSessionPort() {
		return sessions.getLocalPort();
	}

	public void close() throws Exception {
		discovery.close();
		sessions.close();
	}

	private interface Handler {
		void handle(Socket socket) throws Exception;
	}

	private static void accept(ServerSocket server, Handler handler) {
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> {
						try (Socket s = socket) {
							handler.handle(s);
						} catch (Exception closed) {
						}
					}).start();
				} catch (Exception closed) {
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static String readLine(InputStream in) throws Exception {
		StringBuilder line = new StringBuilder();
		int b;
		while ((b = in.read()) >= 0 && b != '\n')
			line.append((char) b);
		return line.toString();
	}

	private void discover(Socket socket) throws Exception {
		String request = readLine(socket.getInputStream());
		if (!request.equals("Wws2"))
			return;
		OutputStream out = socket.getOutputStream();
		out.write((getSessionPort() + "\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private void session(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		System.out.println("login: " + readLine(in).trim());
		out.write(Files.readAllBytes(script.toPath()));
		out.flush();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) >= 0) {
			String keys = new String(buffer, 0, count, StandardCharsets.ISO_8859_1);
			System.out.println("keys: " + printable(keys));
			out.write(buffer, 0, count);
			out.flush();
		}
	}

	static String printable(String text) {
		StringBuilder s = new StringBuilder();
		for (char c : text.toCharArray())
			s.append(c < 32 || c == 127 ? String.format("<%02x>", (int) c) : String.valueOf(c));
		return s.toString();
	}

	public static void main(String[] args) throws Exception {
		HostStub host = new HostStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
		System.out.println("host on 127.0.0.1: discovery port " + args[0] + ", session port " + host.getSessionPort());
		Thread.currentThread().join();
	}
}
