package galreno.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.DeviceStub;
import stubs.WebServer;

/** Host functions of part one, run from the host's data in a connected session. */
public class ServicesTest {

	static final String ESC = "\u001b", SUB = "\u001a";
	@TempDir
	static Path dir;
	static Process fposPty, nexoPty, pole;
	static DeviceStub fpos, nexo;
	static RecordingWindow window;
	static Terminal terminal;
	static FakeHost host;
	static HttpServer web;

	static Process pty(String device, Path far) throws Exception {
		Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + device, "pty,raw,echo=0,link=" + far).start();
		TerminalTest.waitFor(() -> Files.exists(far) && new File("/dev/" + device).exists());
		return p;
	}

	@BeforeAll
	static void start() throws Exception {
		fposPty = pty("ttyUSB17", dir.resolve("fpos"));
		nexoPty = pty("ttyUSB19", dir.resolve("nexo"));
		pole = pty("ttyUSB18", dir.resolve("pole"));
		fpos = device("fpos");
		nexo = device("nexo");
		web = WebServer.start(0, dir.toFile());
		host = new FakeHost(0, ESC + "*ready");
		Hashtable props = new Hashtable();
		props.put("eftDevice", "Off");
		props.put("pole", "ttyUSB18");
		terminal = TerminalTest.session(RecordingWindow::new, props, host);
		window = (RecordingWindow) terminal.container;
		TerminalTest.waitFor(() -> terminal.emulationObject.getChar(0, 0) == 'r');
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
		web.stop(0);
		// socat removes its links as it ends: wait for that before the folder is deleted
		for (Process p : new Process[] { fposPty, nexoPty, pole }) {
			p.destroy();
			p.waitFor();
		}
		SwingUtilities.invokeAndWait(window.frame::dispose);
	}

	static String service(String name, String data) throws Exception {
		host.clear();
		host.send(ESC + "FM" + name + "\u00fe" + data + SUB);
		for (int i = 0; i < 200 && !host.received().endsWith("\u0002"); i++)
			Thread.sleep(100);
		return host.received();
	}

	static DeviceStub device(String kind) throws Exception {
		DeviceStub device = new DeviceStub(kind, dir.resolve(kind).toString(), "ok");
		Thread t = new Thread(() -> {
			try {
				device.serve();
			} catch (Exception closed) {
			}
		});
		t.setDaemon(true);
		t.start();
		return device;
	}

	@Test
	void fposPaymentAndErrors() throws Exception {
		terminal.properties.put("eftDevice", "ttyUSB17");
		assertEquals("\u00031APPROVED SALE 1500\u0002", service("FPOS_Serial", "1500\u00fd01"));
		// a second amount follows the message padded to 37 characters
		assertEquals("\u00031APPROVED SALE 1500\u0002", service("FPOS_Serial", "1500\u00fd01\u00fd250"));
		assertEquals("11230000001500  01" + " ".repeat(19) + "0000000250", fpos.lastRequest);
		fpos.mode = "nak";
		assertEquals("\u00030NAK Message received from Device\u0002", service("FPOS_Serial", "1\u00fd01"));
		fpos.mode = "badlrc";
		assertEquals("\u00030Invalid Receipt LRC\u0002", service("FPOS_Serial", "2\u00fd01"));
		fpos.mode = "silent";
		assertEquals("\u00030Timeout waiting for ACK\u0002", service("FPOS_Serial", "3\u00fd01"));
		fpos.mode = "ok";
	}

	@Test
	void nexoPaymentRefundAndSilence() throws Exception {
		terminal.properties.put("eftDevice", "ttyUSB19");
		String paid = service("NEXO_Serial", "25.00\u00fd1\u00fdT-77");
		assertEquals("\u0003<PaymentResponse Result=\"Success\" PaymentType=\"Normal\" Amount=\"25.00\" TransactionID=\"T-77\"/>\u0002", paid);
		String refunded = service("NEXO_Serial", "5.00\u00fd5\u00fdT-78");
		assertTrue(refunded.contains("PaymentType=\"Refund\" Amount=\"5.00\" TransactionID=\"T-78\""));
		nexo.mode = "silent";
		assertEquals("\u00030Timeout waiting for ACK\u0002", service("NEXO_Serial", "1\u00fd1\u00fdT-79"));
		nexo.mode = "ok";
	}

	@Test
	void unknownServiceAndUnsetDevice() throws Exception {
		assertEquals("No Service Manager for the Service Nothing can be found\u0002", service("Nothing", "x"));
		Object device = terminal.properties.put("eftDevice", "Off");
		assertEquals("0EFT Port Not Configured in Preferences\u0002", service("FPOS_Serial", "1\u00fd01"));
		terminal.properties.put("eftDevice", device);
	}

	@Test
	void poleMessageReachesTheDisplay() throws Exception {
		StringBuffer shown = new StringBuffer();
		Thread reader = new Thread(() -> {
			try (FileInputStream display = new FileInputStream(dir.resolve("pole").toFile())) {
				int b;
				while ((b = display.read()) >= 0)
					shown.append((char) b);
			} catch (Exception closed) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		Thread.sleep(300);
		for (int i = 1; i <= 3; i++)
			host.send(ESC + "FpHELLO " + i + "~");
		TerminalTest.waitFor(() -> shown.indexOf("HELLO 3") >= 0);
		assertEquals("HELLO 1HELLO 2HELLO 3", shown.toString());
	}

	@Test
	void pdfFromTheWebOpensInTheViewer() throws Exception {
		try (PDDocument pdf = new PDDocument()) {
			pdf.addPage(new PDPage());
			pdf.save(dir.resolve("invoice.pdf").toFile());
		}
		// the second reply comes without a length (chunked)
		web.createContext("/chunked/", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(Files.readAllBytes(dir.resolve("invoice.pdf")));
			ex.close();
		});
		for (String path : new String[] { "/invoice.pdf", "/chunked/invoice.pdf" }) {
			host.send(ESC + "FMOpenURL\u00fe" + "http://127.0.0.1:" + web.getAddress().getPort() + path + "\u00fdpdfviewer" + SUB);
			JFrame[] viewer = new JFrame[1];
			TerminalTest.waitFor(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w instanceof JFrame && w.isShowing() && ((JFrame) w).getTitle().endsWith(".pdf - Sample Vendor - PDF Viewer"))
						viewer[0] = (JFrame) w;
				return viewer[0] != null;
			});
			SwingUtilities.invokeAndWait(viewer[0]::dispose);
		}

		// a script is not started by the open action
		Files.writeString(dir.resolve("tool.sh"), "echo hi");
		host.send(ESC + "FMOpenURL\u00fe" + "http://127.0.0.1:" + web.getAddress().getPort() + "/tool.sh\u00fdopen" + SUB);
		javax.swing.JDialog error = StartTest.dialog("Error");
		assertTrue(StartTest.find(error, javax.swing.JOptionPane.class).getMessage().toString().contains("tool.sh is a program"));
		SwingUtilities.invokeAndWait(error::dispose);
	}

	@Test
	void largeDownloadShowsItsProgressAndClosesIt() throws Exception {
		byte[] data = new byte[300 * 1024];
		Files.write(dir.resolve("big.bin"), data);
		window.progress.clear();
		host.send(ESC + "FMOpenURL\u00fe" + "http://127.0.0.1:" + web.getAddress().getPort() + "/big.bin\u00fdkeep" + SUB);
		TerminalTest.waitFor(() -> window.progress.contains("close"));
		assertEquals("open Downloading /big.bin", window.progress.get(0));
		assertEquals("update 1", window.progress.get(1));
		assertEquals("update 100", window.progress.get(window.progress.size() - 2));
		assertTrue(window.progress.size() > 4);
	}

	@Test
	void printedDataReachesThePrinter() throws Exception {
		Path printer = dir.resolve("printer");
		System.setProperty("printer.folder", printer.toString());
		// two jobs back to back, each printed with its own data
		host.send(ESC + "$" + "INVOICE 42\r\nTOTAL 9.99" + SUB + ESC + "$" + "JOB TWO" + SUB);
		for (int i = 0; i < 2; i++) {
			javax.swing.JDialog chooser = StartTest.dialog("Print");
			SwingUtilities.invokeAndWait(() -> StartTest.find(chooser, JButton.class, b -> "Print".equals(b.getText())).doClick());
		}
		TerminalTest.waitFor(() -> printer.toFile().list() != null && printer.toFile().list().length == 2);
		java.util.Set<String> jobs = new java.util.HashSet<>();
		for (File job : printer.toFile().listFiles()) {
			TerminalTest.waitFor(() -> job.length() > 0);
			jobs.add(Files.readString(job.toPath()));
		}
		assertEquals(java.util.Set.of("INVOICE 42\r\nTOTAL 9.99", "JOB TWO"), jobs);

		// a job larger than the print buffer
		String big = "LINE OF A LONG REPORT\r\n".repeat(1000);
		host.send(ESC + "$" + big + SUB);
		javax.swing.JDialog chooser = StartTest.dialog("Print");
		SwingUtilities.invokeAndWait(() -> StartTest.find(chooser, JButton.class, b -> "Print".equals(b.getText())).doClick());
		TerminalTest.waitFor(() -> printer.toFile().list().length == 3);
		File bigJob = null;
		for (File job : printer.toFile().listFiles())
			if (!jobs.contains(Files.readString(job.toPath())))
				bigJob = job;
		File printed = bigJob;
		TerminalTest.waitFor(() -> printed.length() == big.length());
	}
}
