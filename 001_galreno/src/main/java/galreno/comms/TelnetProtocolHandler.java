package galreno.comms;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;

/**
 * Telnet option negotiation (RFC 854) for a session: the bytes read from the socket are fed in,
 * negotiate answers the commands among them through write and hands back the payload. It offers
 * the terminal type (RFC 1091) and window size (RFC 1073) that the subclass gives, binary
 * transmission, suppress go ahead and end of record, and lets the host echo.
 */
public abstract class TelnetProtocolHandler
{
	public static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251;
	public static final int SB = 250, SE = 240, EOR = 239;
	public static final int OPT_BINARY = 0, OPT_ECHO = 1, OPT_SGA = 3, OPT_TTYPE = 24, OPT_EOR = 25, OPT_NAWS = 31;
	private static final int TTYPE_IS = 0, TTYPE_SEND = 1;

	// parser states
	private static final int DATA = 0, COMMAND = 1, OPTION = 2, SUBNEG = 3, SUBNEG_IAC = 4;

	private byte[] input = new byte[0];
	private int inputLength = 0;
	private int state;
	private int command;
	private ByteArrayOutputStream subneg = new ByteArrayOutputStream();
	// options agreed so far, ours (WILL) and the host's (DO)
	private boolean[] localOn = new boolean[256];
	private boolean[] remoteOn = new boolean[256];

	public abstract void setLocalEcho(boolean echo);

	public abstract String getTerminalType();

	public abstract Dimension getWindowSize();

	public abstract void write(byte[] b) throws Exception;

	public abstract void notifyEndOfRecord();

	/** Forgets all options and any half-read command. */
	public void reset()
	{
		// Going back to DATA drops any command, option or subnegotiation left half read.
		state = DATA;
		inputLength = 0;
		subneg.reset();
		localOn = new boolean[256];
		remoteOn = new boolean[256];
	}

	/** Takes the first len bytes read from the socket. */
	public void inputfeed(byte[] b, int len)
	{
		// The bytes are copied, so the caller may reuse b; a new feed replaces input that was
		// never negotiated.
		input = new byte[len];
		System.arraycopy(b, 0, input, 0, len);
		inputLength = len;
	}

	/**
	 * Works through the input fed in, answering its commands, and puts its payload into buf.
	 * @return the number of payload bytes, or -1 when the input held none
	 */
	public int negotiate(byte[] buf) throws Exception
	{
		int count = 0;
		// The parser state outlives the call, so a command split across two reads resumes where
		// the last read stopped.
		for (int i = 0; i < inputLength; i++)
		{
			// Masking gives 0 to 255, so bytes compare with IAC and the other codes and can index
			// the option tables.
			int b = input[i] & 0xff;
			switch (state)
			{
			case DATA:
				if (b == IAC) state = COMMAND;
				else buf[count++] = (byte) b;
				break;
			case COMMAND:
				state = DATA;
				// IAC IAC stands for one 255 data byte.
				if (b == IAC) buf[count++] = (byte) IAC;
				else if (b == DO || b == DONT || b == WILL || b == WONT)
				{
					command = b;
					state = OPTION;
				}
				else if (b == SB)
				{
					subneg.reset();
					state = SUBNEG;
				}
				else if (b == EOR) notifyEndOfRecord();
				break;
			case OPTION:
				state = DATA;
				answer(command, b);
				break;
			case SUBNEG:
				if (b == IAC) state = SUBNEG_IAC;
				else subneg.write(b);
				break;
			case SUBNEG_IAC:
				// Only IAC SE ends the subnegotiation; after IAC any other byte is kept, so IAC
				// IAC keeps one 255.
				if (b == SE)
				{
					state = DATA;
					subnegotiation(subneg.toByteArray());
				}
				else
				{
					subneg.write(b);
					state = SUBNEG;
				}
				break;
			}
		}
		inputLength = 0;
		// Input made only of commands gives -1, not 0.
		return count > 0 ? count : -1;
	}

	private void send(int... bytes) throws Exception
	{
		byte[] b = new byte[bytes.length];
		// The cast keeps the low 8 bits, so 255 becomes the byte -1.
		for (int i = 0; i < bytes.length; i++) b[i] = (byte) bytes[i];
		write(b);
	}

	private static boolean supportedLocal(int option)
	{
		return option == OPT_BINARY || option == OPT_SGA || option == OPT_TTYPE || option == OPT_EOR || option == OPT_NAWS;
	}

	private static boolean supportedRemote(int option)
	{
		return option == OPT_BINARY || option == OPT_ECHO || option == OPT_SGA || option == OPT_EOR;
	}

	// Answers only a change of state, so that no request loops between the two ends
	private void answer(int command, int option) throws Exception
	{
		switch (command)
		{
		case DO:
			// An unsupported option is refused each time it is asked for; supported ones are
			// answered only on a change.
			if (!supportedLocal(option)) send(IAC, WONT, option);
			else if (!localOn[option])
			{
				localOn[option] = true;
				send(IAC, WILL, option);
				if (option == OPT_NAWS) sendWindowSize();
			}
			else if (option == OPT_NAWS) sendWindowSize();
			break;
		case DONT:
			if (localOn[option])
			{
				localOn[option] = false;
				send(IAC, WONT, option);
			}
			break;
		case WILL:
			if (!supportedRemote(option)) send(IAC, DONT, option);
			else if (!remoteOn[option])
			{
				remoteOn[option] = true;
				send(IAC, DO, option);
				// Once the host echoes, the local echo is turned off; WONT ECHO turns it back on.
				if (option == OPT_ECHO) setLocalEcho(false);
			}
			break;
		case WONT:
			if (remoteOn[option])
			{
				remoteOn[option] = false;
				send(IAC, DONT, option);
				if (option == OPT_ECHO) setLocalEcho(true);
			}
			break;
		}
	}

	private void subnegotiation(byte[] data) throws Exception
	{
		// Only TTYPE SEND is answered, with IS and the terminal name; other subnegotiations are
		// ignored.
		if (data.length >= 2 && (data[0] & 0xff) == OPT_TTYPE && data[1] == TTYPE_SEND)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) IAC, (byte) SB, OPT_TTYPE, TTYPE_IS});
			// ISO-8859-1 turns each character into exactly one byte.
			out.write(getTerminalType().getBytes("ISO-8859-1"));
			out.write(new byte[] {(byte) IAC, (byte) SE});
			write(out.toByteArray());
		}
	}

	private void sendWindowSize() throws Exception
	{
		Dimension size = getWindowSize();
		// Width and height go as two bytes each, high byte first: 80 by 24 sends 0, 80, 0, 24.
		send(IAC, SB, OPT_NAWS, (size.width >> 8) & 0xff, size.width & 0xff, (size.height >> 8) & 0xff, size.height & 0xff, IAC, SE);
	}
}
