/*
 * Runs one request-and-reply exchange with a serial device through a state machine on its own
 * thread. The constructor opens the port and starts run. A caller then passes the request to
 * sendData, blocks in waitData and reads the reply or an error text from getData. The thread waits
 * in IDLE until dataToSend is non-empty, frames and sends it, then waits for ACK and then STX. It
 * collects bytes up to ETX, checks the LRC and answers ACK or NAK. A checked reply, and each error
 * raised through sendError, set STOP and wake dataWaiter.
 */
package services;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import galreno.interfaces.IEmulationService;
import galreno.ui.Terminal;
import galreno.utils.DataWaiter;
import galreno.utils.UIUtilities;

public class FPOS_Serial implements Runnable, IEmulationService {

	private FPOS_ServiceState state = FPOS_ServiceState.IDLE;
	private SerialPort serialPort;

	/**
	 * dataToSend is set by sendData from the caller's thread and cleared once sent. dataReceived
	 * holds the reply payload without STX, ETX or LRC, or an error text from sendError.
	 */
	private byte[] dataToSend = new byte[] {};
	private byte[] dataReceived = new byte[] {};

	/**
	 * Timeouts count 100 ms polls, not milliseconds: 40 minutes gives 24000 polls and 10 seconds
	 * gives 100.
	 */
	private long longTimeout = TimeUnit.MINUTES.toMillis(40) / 100;
	private long shortTimeout = TimeUnit.SECONDS.toMillis(10) / 100;
	private Logger _logger = Logger.getLogger(getClass());
	
	private boolean busy;

	/**
	 * Polls spent in the current wait; reset whenever a new wait begins.
	 */
	private long timeOut;
	// Idle polls so far; a field, so the idle timeout counts across calls.
	private int busyCount = 0;
	private boolean readState = true;
	private Thread stateThread;

	private final DataWaiter dataWaiter = new DataWaiter();

	/**
	 * Throws with a message starting with 0, the same form sendError produces. This happens when
	 * eftDevice is Off or the port cannot be opened at 9600 baud.
	 */
	public FPOS_Serial(final Terminal container) throws Exception {

		_logger.debug("Checking EFT Port...");
		String eftPort = String.valueOf(container.properties.get("eftDevice"));

		if (eftPort.equalsIgnoreCase("Off")) {
			throw new Exception("0EFT Port Not Configured in Preferences");
		}

		try {

			_logger.debug("Establishing Connection to Port " + eftPort + "...");
			serialPort = UIUtilities.initializeSerialPort(eftPort, 9600);
			_logger.debug("Connection Parameters Initialized...");
			busy = true;

			_logger.debug("Starting Communication Thread...");
			// The thread starts in IDLE, so sendData has to follow within the idle timeout of
			// about 10 seconds.
			stateThread = new Thread(this);
			stateThread.start();

		} catch (Exception e) {
			_logger.error("Error Initializing Serial Port", e);
			throw new Exception("0Error Initializing Serial Port - Please check your settings " + e.getMessage());
		}
	}

	@Override
	public void run() {

		_logger.debug("Processing Thread Starting...");

		try {
			// Each pass runs one step of the current state. Polling handlers sleep 100 ms when
			// they have nothing to read.
			while (readState) {

				_logger.debug("Processing Thread State " + state.name() + "...");
				
				switch (state) {
				case IDLE:
					processIdle();
					break;
				case RC_SEND_DATA:
					processSendData();
					break;
				case RC_WAIT_ACK_AFTER_SEND:
					processWaitForAck();
					break;
				case RC_WAIT_STX:
					processWaitForSTX();
					break;
				case RC_RECEIVING_DATA:
					processReceiveData();
					break;
				case RC_WAIT_LRC:
					processWaitForLRC();
					break;
				case STOP: {
					readState = false;
					break;
				}
				default: {
					_logger.error("UNEXPECTED STATE " + state.toString());
					sendError("Invalid EFT Comms State");
					break;
				}
				}
			}
			_logger.debug("Stopping Thread...");
		} catch (InterruptedException e) {
			// An interrupt from destroy during a sleep lands here and reports an error, which
			// wakes any waiter.
			_logger.error("Interrupt Received", e);
			e.printStackTrace();
			sendError("Interrupt Error");

		} catch (IOException e) {
			handleCommsError(e);
		} catch (Exception e) {
			_logger.error("Thread Processing Error", e);
			e.printStackTrace();
			sendError(e.getLocalizedMessage());
		}
	}

	/**
	 * Overwrites any partial reply with the error text, ends the loop and wakes the thread blocked
	 * in waitData.
	 */
	private void sendError(String error) {
		_logger.error("Error Received Stopping - " + error);
		dataReceived = ("0" + error).getBytes();
		state = FPOS_ServiceState.STOP;
		dataWaiter.notifyData();
	}

	/**
	 * Splits the request on character code 253 and builds "1", "123", the first field zero-padded
	 * to 10, two spaces, then the second field. A non-empty third field goes after the message is
	 * space-padded to 37, itself zero-padded to 10. For example, 1500 becomes 0000001500 at
	 * offsets 4 to 13. IDLE picks the bytes up on its next poll.
	 */
	@Override
	public void sendData(String data) throws Exception {

		_logger.debug("Received Data to Send to Device " + data + "...");
		String[] splitData = data.split(String.valueOf((char) 253));

		String sendString = "1";
		sendString += "123";
		sendString += StringUtils.leftPad(splitData[0], 10, "0");
		sendString += " ";
		sendString += " ";
		sendString += splitData[1];

		if (splitData.length > 2) {

			if (!splitData[2].equals("")) {
				// The message so far is padded with spaces to 37 characters before the second amount.
				sendString = StringUtils.rightPad(sendString, 37, " ");
				sendString += StringUtils.leftPad(splitData[2], 10, "0");
			}

		}

		_logger.debug("Setting Data to send to " + sendString + "...");
		dataToSend = sendString.getBytes();
	}

	/**
	 * Blocks until the state thread calls notifyData after a checked reply or an error.
	 */
	@Override
	public void waitData() throws Exception {
		_logger.debug("Waiting for Data...");
		dataWaiter.waitData();
	}

	@Override
	public String getData() throws Exception {

		_logger.debug("Getting Data...");
		if ((dataReceived != null) && (dataReceived.length > 0)) {
			_logger.debug("Returning Data " + new String(dataReceived));
			return new String(dataReceived);
		} else {
			return "";
		}

	}

	/**
	 * STOP ends the loop at its next check, and the interrupt breaks a sleep in IDLE.
	 */
	@Override
	public void destroy() throws Exception {

		_logger.debug("Destroying Process...");

		if (stateThread != null) {
			state = FPOS_ServiceState.STOP;
			stateThread.interrupt();
			_logger.debug("Thread Interrupted");
		}

		_logger.debug("Closing Port...");
		if (serialPort != null) {
			serialPort.closePort();
		}
		
		_logger.debug("Destroy Completed");
	}

	/**
	 * XOR of all bytes: 0x02, 0x41, 0x03 give 0x02 ^ 0x41 = 0x43, then 0x43 ^ 0x03 = 0x40. An
	 * empty array gives 0.
	 */
	public static byte calculateLRC(byte[] bytes) {
		byte lrc = 0;
		for (int i = 0; i < bytes.length; i++) {
			lrc ^= bytes[i];
		}
		return lrc;
	}

	/**
	 * Frames the payload as STX (2), payload, ETX (3), then the LRC over STX through ETX, so a
	 * 2-byte payload goes out as 5 bytes. An IO failure stops the machine through
	 * handleCommsError.
	 */
	private void sendMessage(byte[] payload) {

		_logger.debug("Preparing to Send Data to Device " + payload.length + "...");
		byte[] datasToSend = new byte[payload.length + 2];

		_logger.debug("Adding STX ...");
		datasToSend[0] = 2;

		System.arraycopy(payload, 0, datasToSend, 1, payload.length);

		_logger.debug("Adding ETX ...");
		datasToSend[payload.length + 1] = 3;

		_logger.debug("Calculating LRC ...");
		byte[] sendArray = new byte[datasToSend.length + 1];
		System.arraycopy(datasToSend, 0, sendArray, 0, datasToSend.length);
		sendArray[sendArray.length - 1] = calculateLRC(datasToSend);

		try {
			_logger.debug("Sending Data...");
			serialPort.getOutputStream().write(sendArray);
			_logger.debug("Data Sent Successfully...");
		} catch (IOException e) {
			_logger.error("Failed to Send Data");
			handleCommsError(e);
		} catch (Exception exc) {
			_logger.error("Failed to Send Data", exc);
		}
	}

	private void sendChar(byte character) {

		try {
			_logger.debug("Sending Character to Stream " + String.valueOf(character) + "...");
			serialPort.getOutputStream().write(character);
		} catch (IOException e) {
			_logger.error("Failed to Send Character");
			handleCommsError(e);
		} catch (Exception exc) {
			_logger.error("Failed to Send Character", exc);
		}
	}

	private byte receiveChar() {

		int value;

		_logger.debug("Receiving Data from Device...");
		// Loops until a byte arrives. A read error ends in sendError and leaves this loop.
		do {
			value = -1;

			try {
				value = serialPort.getInputStream().read();
			} catch (IOException e) {
				_logger.error("Failed to Receive Data from Device");
				handleCommsError(e);
				break;
			}

		} while (value == -1);

		// After a read failure value is -1, which becomes byte 0xFF and matches none of the
		// control codes the handlers test.
		return (byte) value;

	}

	private void handleCommsError(Exception e) {
		_logger.error("There was IO error", e);
		sendError("Communication Error");
		e.printStackTrace();
	}

	private void increaseTimeOut() {

		_logger.debug("Increasing Timeout...");

		try {
			Thread.sleep(100);
		} catch (Exception e) {

		}

		timeOut++;
	}

	/**
	 * With data waiting, resets the counters and moves to sending. Otherwise it counts one 100 ms
	 * poll and fails once the count passes shortTimeout.
	 */
	private void processIdle() throws Exception {

		_logger.debug("Processing IDLE State...");
		
		if (dataToSend.length != 0) {
			busyCount = 0;
			busy = true;
			_logger.debug("Got Data to send - Switch to Sending State...");
			state = FPOS_ServiceState.RC_SEND_DATA;
			timeOut = 0;
		} else {
			
			Thread.sleep(100);
			busyCount++;

			if (busyCount > shortTimeout) {
				_logger.debug("No Data To Send - Timing Out");
				sendError("Idle State Timeout");
			}

		}
	}

	/**
	 * Reads one byte per pass: ACK (6) moves on to STX, NAK (21) fails the exchange, and any other
	 * byte is dropped without resetting the timeout.
	 */
	private void processWaitForAck() throws Exception {

		byte received;
		_logger.debug("Waiting for Acknowledgement from Device...");

		if (serialPort.getInputStream().available() > 0) {

			received = receiveChar();

			if (received == 6) {
				_logger.debug("Received Acknowledgement from Device - Switching to Wait for STX State");
				timeOut = 0;
				state = FPOS_ServiceState.RC_WAIT_STX;
				dataToSend = new byte[0];
			}

			if (received == 21) {
				_logger.debug("NAK Message Received from Device");
				throw new Exception("NAK Message received from Device");
			}

		} else {

			if (timeOut > shortTimeout) {

				_logger.debug("No Acknowledgement Received from Device - Timing Out");
				throw new Exception("Timeout waiting for ACK");

			}

			increaseTimeOut();

		}

	}

	private void processSendData() throws Exception {

		_logger.debug("Processing Data Send to Device...");
		
		sendMessage(dataToSend);
		// unless a failed send has stopped the machine
		if (state != FPOS_ServiceState.STOP)
			state = FPOS_ServiceState.RC_WAIT_ACK_AFTER_SEND;
		timeOut = 0;
		dataToSend = new byte[0];
	}

	/**
	 * Bytes before STX are discarded, and the reply may take up to the long timeout of about 40
	 * minutes.
	 */
	private void processWaitForSTX() throws Exception {

		_logger.debug("Waiting for STX from Device...");
		
		if (serialPort.getInputStream().available() > 0) {

			if (receiveChar() == 2) {
				_logger.debug("STX Received - Switching to Receiving Data...");
				state = FPOS_ServiceState.RC_RECEIVING_DATA;
				timeOut = 0;
				dataReceived = new byte[0];
			}

		} else {

			if (timeOut > longTimeout) {
				_logger.debug("No STX Received from Device - Timing Out");
				throw new Exception("Timeout waiting for STX");
			}

			increaseTimeOut();
		}

	}

	/**
	 * Appends one byte per pass by copying into an array one longer. ETX is not stored and moves
	 * the machine to the LRC check.
	 */
	private void processReceiveData() throws Exception {

		byte[] newData;
		byte character;

		_logger.debug("Waiting for Data on Device to Process...");
		
		if (serialPort.getInputStream().available() > 0) {

			_logger.debug("Receiving First Character of Device Data...");
			character = receiveChar();

			if (character == 3) {
				_logger.debug("ETX Data Received - Switching to WAIT FOR LRC...");
				state = FPOS_ServiceState.RC_WAIT_LRC;
				timeOut = 0;
			} else {
				_logger.debug("Data Received - Parsing...");
				newData = new byte[dataReceived.length + 1];
				System.arraycopy(dataReceived, 0, newData, 0, dataReceived.length);
				newData[newData.length - 1] = character;
				dataReceived = newData;
				_logger.debug("Data Received " + dataReceived + "...");
			}

		} else {

			if (timeOut > longTimeout) {
				_logger.debug("Timeout waiting for Received Data...");
				throw new Exception("Timeout waiting for Received Data");
			}
			increaseTimeOut();

		}

	}

	private void processWaitForLRC() throws Exception {

		byte[] lrcBytes;
		byte lrcReceived;

		_logger.debug("Validating LRC...");
		if (serialPort.getInputStream().available() > 0) {

			_logger.debug("Receiving First Character of LRC...");
			lrcReceived = receiveChar();

			_logger.debug("Parsing Received LRC...");
			// dataReceived lacks the framing, so STX and ETX are put back to compute the LRC the
			// same way sendMessage does.
			lrcBytes = new byte[dataReceived.length + 2];
			lrcBytes[0] = 2;

			System.arraycopy(dataReceived, 0, lrcBytes, 1, dataReceived.length);

			lrcBytes[lrcBytes.length - 1] = 3;

			_logger.debug("Comparing LRC of Data Received to LRC from Device...");
			if (calculateLRC(lrcBytes) != lrcReceived) {

				_logger.debug("LRC Comparison Failed, Sending NAK to Device...");
				sendChar((byte) 21);
				throw new Exception("Invalid Receipt LRC");

			} else {

				_logger.debug("LRC Comparison Successful, Sending ACK to Device...");
				sendChar((byte) 6);
				// dataReceived already holds the full reply when the waiter is woken.
				dataWaiter.notifyData();
				timeOut = 0;
				_logger.debug("Sending Thread Stop...");
				state = FPOS_ServiceState.STOP;

			}

		} else {

			if (timeOut > shortTimeout) {
				_logger.debug("Timeout waiting for LRC Data from Device...");
				throw new Exception("Timeout waiting for LRC Data");
			}

			increaseTimeOut();
		}
	}
}
