// Stand-in for the serial devices GalreNo drives: the FPOS and NEXO card terminals and the pole
// display. It opens the far end of a socat pty pair (the near end is the device name GalreNo's
// eftDevice or pole setting names, such as ttyUSB7), reads what GalreNo sends and answers as the
// device's protocol asks, its reply made from the request:
//   fpos: STX request ETX LRC in; ACK, then STX reply ETX LRC out; then GalreNo's ACK or NAK
//   nexo: STX request ETX in; ACK, then STX reply ETX out; then GalreNo's ACK
//   pole: prints what it receives
// The mode makes a faulty device: nak (answers NAK), badlrc (a wrong LRC), silent (no answer).
// Usage: socat pty,raw,echo=0,link=/dev/ttyUSB7 pty,raw,echo=0,link=/tmp/eft &
//        java -cp stubs.jar stubs.DeviceStub <fpos|nexo|pole> /tmp/eft [ok|nak|badlrc|silent]
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceStub {

	static final int STX = 2, ETX = 3, ACK = 6, NAK = 21;

	private final String kind;
	// ok, nak, badlrc or silent: a test may change it between requests
	public volatile String mode;
	// the last request's payload, for a test to read
	public volatile String lastRequest;
	private final InputStream in;
	private final OutputStream out;
	// a frame's STX read while waiting for an answer that was lost when the port closed
	private int pending = -1;

	public DeviceStub(String kind, String path, String mode) throws Exception {
		this.kind = kind;
		this.mode = mode;
		in = new FileInputStream(path);
		out = new FileOutputStream(path);
	}

	static byte lrc(byte[] bytes) {
		byte lrc = 0;
		for (byte b : bytes)
			lrc ^= b;
		return lrc;
	}

	/** Reads STX, the payload and ETX, and gives the payload. */
	private byte[] readFrame() throws Exception {
		int b = pending >= 0 ? pending : in.read();
		pending = -1;
		while (b != STX) {
			if (b < 0)
				throw new Exception("device closed");
			b = in.read();
		}
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		while ((b = in.read()) != ETX) {
			if (b < 0)
				throw new Exception("device closed");
			payload.write(b);
		}
		return payload.toByteArray();
	}

	private byte[] frame(String reply) {
		byte[] text = reply.getBytes(StandardCharsets.ISO_8859_1);
		byte[] frame = new byte[text.length + 2];
		frame[0] = STX;
		System.arraycopy(text, 0, frame, 1, text.length);
		frame[frame.length - 1] = ETX;
		return frame;
	}

	/** The FPOS answer to a request: "1123", the amount in 10 digits, two spaces and the transaction code. */
	static String fposReply(String request) {
		String amount = request.substring(4, 14);
		String code = request.substring(16).trim();
		return "1APPROVED " + (code.startsWith("5") ? "REFUND " : "SALE ") + Long.parseLong(amount);
	}

	static String field(String xml, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	/** The NEXO answer to a payment request, from its type, amount and transaction. */
	static String nexoReply(String request) {
		return "<PaymentResponse Result=\"Success\" PaymentType=\"" + field(request, "PaymentType") + "\" Amount=\""
				+ field(request, "RequestedAmount") + "\" TransactionID=\"" + field(request, "TransactionID") + "\"/>";
	}

	public void serve() throws Exception {
		while (true) {
			if (kind.equals("pole")) {
				byte[] buffer = new byte[256];
				int count = in.read(buffer);
				if (count < 0)
					return;
				System.out.println("pole: " + new String(buffer, 0, count, StandardCharsets.ISO_8859_1));
				continue;
			}
			byte[] request = readFrame();
			String text = new String(request, StandardCharsets.ISO_8859_1);
			lastRequest = text;
			if (kind.equals("fpos")) {
				int sentLrc = in.read();
				byte[] check = frame(text);
				System.out.println("request: " + text + (lrc(check) == (byte) sentLrc ? "" : " (bad LRC)"));
			} else
				System.out.println("request: " + text);
			if (mode.equals("silent"))
				continue;
			if (mode.equals("nak")) {
				out.write(NAK);
				out.flush();
				continue;
			}
			out.write(ACK);
			byte[] reply = frame(kind.equals("fpos") ? fposReply(text) : nexoReply(text));
			out.write(reply);
			if (kind.equals("fpos"))
				out.write(mode.equals("badlrc") ? lrc(reply) ^ 0x55 : lrc(reply));
			out.flush();
			int answer;
			// NEXO_Serial ends its frame with a NUL after ETX: skip it
			while ((answer = in.read()) == 0)
				;
			if (answer == STX)
				pending = STX;
			System.out.println("answer: " + (answer == ACK ? "ACK" : answer == NAK ? "NAK" : "none"));
		}
	}

	public static void main(String[] args) throws Exception {
		new DeviceStub(args[0], args[1], args.length > 2 ? args[2] : "ok").serve();
	}
}
