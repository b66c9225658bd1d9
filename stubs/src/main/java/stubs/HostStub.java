// Stand-in for the host application that GalreNo connects to. It answers the port discovery of
// galreno.comms.ProtocolHandler.getConnectPorts ("Wws2" in, the session ports out, separated by
// char 253, on one line), takes the login line on the session port, sends the screen script it is
// given (Wyse 50 sequences and ESC F functions, ISO-8859-1), then echoes and prints the keys it
// receives. A NUL byte in a script waits for the next input before the rest is sent. A script that
// starts an upload (ESC F U) answers each block with "C" and prints the upload. Each further port
// sends its own script at once, with no login line (the new port of ESC F P).
// Usage: java -cp stubs.jar stubs.HostStub <discovery port 2300-2309> <session port> <script file>
//        [<port> <script file>]... [-bind <address>]   (address 127.0.0.1 by default)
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

	public HostStub(int discoveryPort, int sessionPort, File script) throws Exception {
		this("127.0.0.1", discoveryPort, sessionPort, script);
	}

	public HostStub(String address, int discoveryPort, int sessionPort, File script) throws Exception {
		InetAddress local = InetAddress.getByName(address);
		discovery = new ServerSocket(discoveryPort, 5, local);
		sessions = new ServerSocket(sessionPort, 5, local);
		accept(discovery, this::discover);
		accept(sessions, socket -> session(socket, script, true));
	}

	/** Serves a further port that sends its script at once. */
	public void addPort(int port, File script) throws Exception {
		ServerSocket server = new ServerSocket(port, 5, sessions.getInetAddress());
		accept(server, socket -> session(socket, script, false));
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

	private void session(Socket socket, File script, boolean login) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		if (login)
			System.out.println("login: " + readLine(in).trim());
		String text = new String(Files.readAllBytes(script.toPath()), StandardCharsets.ISO_8859_1);
		String[] parts = text.split("\u0000", -1);
		StringBuilder block = new StringBuilder();
		int part = 0;
		send(out, parts[part]);
		boolean upload = parts[part++].contains("\u001bFU");
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) >= 0) {
			String keys = new String(buffer, 0, count, StandardCharsets.ISO_8859_1);
			if (upload) {
				block.append(keys);
				char last = block.charAt(block.length() - 1);
				if (last == 1)
					send(out, "C");
				if (last == 2) {
					System.out.println("upload: " + printable(block.toString()));
					block.setLength(0);
					upload = false;
				}
				continue;
			}
			System.out.println("keys: " + printable(keys));
			String reply = part < parts.length ? parts[part++] : keys;
			send(out, reply);
			upload = reply.contains("\u001bFU");
		}
	}

	private static void send(OutputStream out, String data) throws Exception {
		out.write(data.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	static String printable(String text) {
		StringBuilder s = new StringBuilder();
		for (char c : text.toCharArray())
			s.append(c < 32 || c == 127 ? String.format("<%02x>", (int) c) : String.valueOf(c));
		return s.toString();
	}

	public static void main(String[] args) throws Exception {
		int end = args.length;
		String address = "127.0.0.1";
		if (end > 4 && args[end - 2].equals("-bind")) {
			address = args[end - 1];
			end -= 2;
		}
		HostStub host = new HostStub(address, Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
		for (int i = 3; i + 1 < end; i += 2)
			host.addPort(Integer.parseInt(args[i]), new File(args[i + 1]));
		System.out.println("host on " + address + ": discovery port " + args[0] + ", session port " + host.getSessionPort());
		Thread.currentThread().join();
	}
}
