/*
 * Plays the host end of two socket sessions on the loopback address and checks the exact bytes
 * exchanged. The first test checks that a length-prefixed read waits for a header split across
 * packets. The second checks that a telnet session opened from the main window answers option
 * requests and logs in with no typing.
 */
package galreno.comms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import galreno.ui.MainWindow;
import galreno.config.AppConfig;

/** A telnet session on port 23 of the loopback address, as GalreNo makes it for the telnet connect type. */
public class TelnetTest {

	/**
	 * Telnet command bytes, joined with option numbers by bytes() to build negotiation sequences.
	 */
	static final int IAC = 255, DO = 253, WILL = 251, SB = 250, SE = 240;

	/**
	 * Each int becomes the char of that value, which ISO-8859-1 writes back as one byte.
	 */
	static String bytes(int... b) {
		StringBuilder s = new StringBuilder();
		for (int x : b)
			s.append((char) x);
		return s.toString();
	}

	@Test
	void aLengthHeaderInTwoPacketsIsReadWhole() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			CombinedSocketIO io = new CombinedSocketIO("127.0.0.1", server.getLocalPort());
			io.connect(null);
			try (Socket s = server.accept()) {
				OutputStream out = s.getOutputStream();
				// The ten-digit header arrives as 00000 now and 00005 with the data 300 ms later.
				// readLength must wait for all of 0000000005 before taking 5 characters.
				out.write("00000".getBytes());
				out.flush();
				new Thread(() -> {
					try {
						Thread.sleep(300);
						out.write("00005hello".getBytes());
						out.flush();
					} catch (Exception e) {
					}
				}).start();
				assertEquals("hello", io.readLength(null));
			}
			io.disconnect(null);
		}
	}

	@Test
	void negotiatesOptionsAndLogsInByItself() throws Exception {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		try (ServerSocket server = new ServerSocket(23, 1, InetAddress.getByName("127.0.0.1"))) {
			// the connecttype setting "0" picks telnet; the machine says it logs in by itself
			AppConfig.readSchemes(AppConfig.class.getResourceAsStream("schemes.xml"));
			AppConfig.readConfig(new String[] { "telnet.xml" });
			AppConfig.setProperty("connecttype", "0");
			AppConfig.addMachine("127.0.0.1", "clerk", null, true);
			SwingUtilities.invokeAndWait(() -> new MainWindow().connect("127.0.0.1", "clerk"));
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				out.write((bytes(IAC, DO, 24, IAC, DO, 31, IAC, WILL, 1, IAC, SB, 24, 1, IAC, SE) + "login: ")
						.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				// It opens with DO 0, then WILL 24 and WILL 31 for the host's DOs. The SB 31 reply
				// carries 0, 80, 0, 24, and DO 1 answers WILL 1. The SB 24 1 request gets SB 24 0
				// with wy50, and the user name follows unprompted.
				String expected = bytes(IAC, DO, 0, IAC, WILL, 24, IAC, WILL, 31, IAC, SB, 31, 0, 80, 0, 24, IAC, SE,
						IAC, DO, 1, IAC, SB, 24, 0) + "wy50" + bytes(IAC, SE) + "clerk\r\n";
				// A missing byte now fails the read after ten seconds instead of blocking the
				// loop.
				s.setSoTimeout(10000);
				while (got.size() < expected.length())
					got.write(in.read());
				assertEquals(expected, got.toString(StandardCharsets.ISO_8859_1));

				out.write("Password: ".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				// The password prompt gets only CR LF back.
				assertEquals('\r', in.read());
				assertEquals('\n', in.read());
			}
		}
	}
}
