// Stand-in for the update and upload web server: serves the files of a folder (update.xml,
// autoupdater.jar and the files update.xml lists) and stores the files that NORDEREX.Main
// getUploadFile posts, answering with the stored file's name on the first line.
// Usage: java -cp stubs.jar stubs.WebServer <port> <folder>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WebServer {

	public static HttpServer start(int port, File folder) throws IOException {
		File root = folder.getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				if (exchange.getRequestMethod().equals("POST"))
					upload(exchange, root);
				else
					serve(exchange, root);
			} catch (Exception e) {
				answer(exchange, 500, ("Upload Failed: " + e.getMessage() + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange, File root) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
			answer(exchange, 404, "Not found\r\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		System.out.println("GET " + file);
		answer(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private static void upload(HttpExchange exchange, File root) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		// ISO-8859-1 keeps every byte as one char, so the file part comes back unchanged
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String prefix = "";
		String answer = "Upload Failed: no file\r\n";
		for (String part : body.split(boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0)
				continue;
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4, part.length() - 2);
			if (headers.contains("name=\"prefix\""))
				prefix = content;
			int nameAt = headers.indexOf("filename=\"");
			if (nameAt >= 0) {
				String name = prefix + new File(headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10))).getName();
				Files.write(new File(root, name).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
				System.out.println("stored " + name);
				answer = name + "\r\n";
			}
		}
		answer(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int code, byte[] data) throws IOException {
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("web server on port " + args[0] + " serving " + args[1]);
	}
}
