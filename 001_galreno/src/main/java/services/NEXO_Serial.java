package services;

import SOLDATIA.GENEXCEL.Utilities;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import galreno.interfaces.IEmulationService;
import galreno.ui.Terminal;
import galreno.utils.DataWaiter;
import galreno.utils.UIUtilities;

/**
 * Class That interacts with the Serial Port
 * This class uses an internal thread to process
 * communication with the device
 * 
 * 
 */
public class NEXO_Serial implements Runnable,IEmulationService {

	// State Machine state Variable
	private NEXO_ServiceState state = NEXO_ServiceState.IDLE;

	// serial Port Object
	private SerialPort serialPort;
	/**
	 * A non-empty dataToSend is what moves the IDLE thread into sending. It is emptied after each
	 * send.
	 */
	private byte[] dataToSend = new byte[]{};
	/**
	 * Holds the device reply without STX and ETX, or "0" plus a message after an error.
	 */
	private byte[] dataReceived = new byte[] {};

	// Time Out Longs
	private long longTimeout = TimeUnit.SECONDS.toMillis(90)/100;
    /**
     * Timeouts count ticks of about 100 ms from increaseTimeOut or processIdle, so 10 s gives
     * 10000/100 = 100 ticks. longTimeout above is 900 ticks and ackTimeout is 30.
     */
    private long _busyTimeout = TimeUnit.SECONDS.toMillis(10)/100;
    private long ackTimeout = TimeUnit.SECONDS.toMillis(3)/100;
	/**
	 * Counts ACK timeouts for one message. Only an initial send resets it, so resends count toward
	 * the limit of three.
	 */
	private int _ackTries = 0;
	/**
	 * Kept so that an unacknowledged message can be sent again.
	 */
	private String _lastData = null;
	
	// Logger Object
	private Logger _logger = Logger.getLogger(getClass());

	/**
	 * Ticks of about 100 ms in the current wait. It is reset on every send and on ACK.
	 */
	private long timeOut;
	// Idle polls so far; a field, so the idle timeout counts across calls.
	private int busyCount = 0;

	// Run Control Boolean
	private boolean readState = true;

	// Thread For State Updates
	private Thread stateThread;

	// Data Listener
	private final DataWaiter dataWaiter = new DataWaiter();

	/**
	 * Opens the configured port and starts the state thread at once, so the idle timeout runs from
	 * here until sendData is called. Every failure is rethrown with a leading "0", the same error
	 * mark that sendError puts on replies.
	 */
	public NEXO_Serial(Terminal container) throws Exception {

		_logger.debug("Checking EFT Port...");

		// A missing property becomes the text "null" and is passed on as a port name.
		String eftPort = String.valueOf(container.properties.get("eftDevice"));
		
		if (eftPort.equalsIgnoreCase("Off")){
			throw  new Exception("0EFT Port Not Configured in Preferences");
		}

		try {			
			_logger.debug("Initializing....");			
			serialPort = UIUtilities.initializeSerialPort(eftPort,19200);
			
			if(serialPort==null){
				_logger.error("Invalid Port " + eftPort );
				throw new Exception("Invalid Port - " + eftPort);
			}

			_logger.debug("Connection Parameters Initialized...");
			
			_logger.debug("Starting Communication Thread...");

			// Start State Thread
			stateThread = new Thread(this);
			stateThread.start();

		} catch (Exception e) {
			_logger.error("Error Initializing Serial Port", e);
			throw new Exception("0Error Initializing Serial Port - Please check your settings " + e.getMessage());
		}
	}

	/**
	 * Fills NEXO_Message.xml from fields split on character 253: amount, type and transaction ID.
	 * Type "5" makes a refund. The thread picks the message up in IDLE, and this call does not
	 * wait for it.
	 */
	public void sendData(String data) throws Exception {
		
		String[] splitData = Utilities.formulateArray(data, (char) 253, 6);		
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

		String type = splitData[1];
		String paymentType = "Normal";
		
		if (type.equalsIgnoreCase("5")){
			paymentType = "Refund";
		}	
		 
		HashMap<String,String> variableMap = new HashMap<>();
		variableMap.put("AMOUNT", splitData[0]);
		variableMap.put("PAYMENT_TYPE", paymentType);
		variableMap.put("TRANSACTION_ID", splitData[2]);
		variableMap.put("SALE_ID", "TILL-1");
		variableMap.put("SERVICE_ID", "001");
		variableMap.put("TERMINAL_ID", "TERMINAL-1");
		variableMap.put("CURRENCY", "ZAR");
		variableMap.put("DATETIME", f.format(new Date()));

		String xml = IOUtils.toString(NEXO_Serial.class.getResourceAsStream("NEXO_Message.xml"), "ISO-8859-1");
		
		for (Map.Entry<String, String> entry : variableMap.entrySet()){
			
			// Each [KEY] placeholder is replaced wherever it appears in the template.
			xml = xml.replaceAll("\\[" + entry.getKey() + "\\]", entry.getValue());
		}

		_logger.debug("Setting Data to send to " + xml + "...");
		_lastData = xml;
		_logger.debug("Received Data to Send to Device " + xml + "...");
		dataToSend = _lastData.getBytes();

	}

	public void waitData() throws Exception {
		_logger.debug("Waiting for Data...");
		dataWaiter.waitData();
	}

	public String getData() throws Exception {

		String returnString;
		_logger.debug("Getting Data...");

		// Returns "" before any reply. After an error the text starts with "0".
		if (dataReceived != null && dataReceived.length > 0){
			_logger.debug("Returning Data " +new String(dataReceived));
			returnString = new String(dataReceived);
			return returnString;
		}

		return "";
	}

	/**
	 * STOP ends the run loop on its next pass. The interrupt breaks a sleep in processIdle, which
	 * then reports "Interrupt Error". A sleep in increaseTimeOut swallows the interrupt.
	 */
	public void destroy() throws Exception {

		_logger.debug("Destroying Process...");

		if (stateThread != null) {
			state = NEXO_ServiceState.STOP;
			stateThread.interrupt();
			_logger.debug("Thread Interrupted");
		}

		_logger.debug("Closing Port...");

		if (serialPort != null)
			serialPort.closePort();
		
		_logger.debug("Destroy Completed");

	}

	@Override
	public void run() {

		_logger.debug("Processing Thread Starting...");

		try {

			// Continues Control Reading
			while (readState) {

				_logger.debug("Processing Thread State " + state.name() + "...");

				switch (state) {

				case IDLE:
					processIdle();
					break;

				case RC_SEND_DATA:
					processSendData(true);
					
					break;
					
				case  RC_RESEND_DATA:
					processSendData(false);
					break;

				case RC_WAIT_ACK_AFTER_SEND:
					processWaitForAck();
					break;

				case RC_RECEIVING_DATA:
					processReceiveData();
					break;

				case STOP:

					readState = false;
					break;

				// Any state without a case, such as RC_WAIT_LRC, stops the machine with an error.
				default:
					_logger.error("UNEXPECTED STATE " + state.toString());
					sendError("Invalid EFT Comms State");
					break;
				}

			}

			_logger.debug("Stopping Thread...");

		} catch (InterruptedException e) {

			_logger.error("Interrupt Received", e);
			e.printStackTrace();
			sendError("Interrupt Error");

		}  catch(IOException e){

		    handleCommsError(e);

        } catch (Exception e) {

            // ACK and receive timeouts arrive here and stop the machine with their message.
            _logger.error("Thread Processing Error", e);

			e.printStackTrace();
			sendError(e.getLocalizedMessage());
		}

	}

	/**
	 * Stores the error as the reply, stops the machine and wakes waitData, so a waiting caller
	 * always gets an answer.
	 */
	private void sendError(String error) {

		_logger.error("Error Received Stopping - " + error);
		dataReceived = ("0" + error).getBytes();
		state = NEXO_ServiceState.STOP;
		dataWaiter.notifyData();
	}

	/*
	 * ==================== Internal Serial Port Methods ====================
	 */

	private void sendMessage(byte[] datas) {
		_logger.debug("Preparing to Send Data to Device " + datas.length + "...");

		// The frame is STX (2), the data, ETX (3) and one more byte left at zero. For example, 3
		// data bytes go out as 6.
		byte[] datasToSend = new byte[datas.length + 2];
		_logger.debug("Adding STX ...");

		datasToSend[0] = 2;
		System.arraycopy(datas, 0, datasToSend, 1, datas.length);

		_logger.debug("Adding ETX ...");

		datasToSend[datas.length + 1] = 3;
		byte[] sendArray = new byte[datasToSend.length + 1];
		System.arraycopy(datasToSend, 0, sendArray, 0, datasToSend.length);

		try {
			_logger.debug("Sending Data...");
			serialPort.getOutputStream().write(sendArray);

			_logger.debug("Data Sent Successfully...");
		} catch (IOException e){
		    _logger.error("Failed to Send Data");
		    handleCommsError(e);

		} catch (Exception exc) {

			// Other failures are only logged, and the machine still goes on to wait for ACK.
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

		int res;

		// Loops until read returns a byte. After an IOException it returns (byte) -1, and by then
		// the machine is already stopped.
		do {

			res = -1;

			try {
				res = serialPort.getInputStream().read();

			} catch (IOException e) {
                handleCommsError(e);
                break;

                }

		} while (res == -1);

		return (byte) res;
	}

	private byte[] readStream() {

		_logger.debug("Receiving Data from Device...");

		try {

			byte[] returnBytes;

			// Reads only what is buffered now, so a reply can arrive in several chunks.
			int available = serialPort.getInputStream().available();
			returnBytes = new byte[available];
			serialPort.getInputStream().read(returnBytes);
			return returnBytes;

		} catch (IOException e) {

			_logger.error("Failed to Receive Data from Device");
            handleCommsError(e);
            return null;
		}

	}

    private void handleCommsError(Exception e) {
        _logger.error("There was IO error", e);
        sendError("Communication Error");
        e.printStackTrace();
    }

    /**
     * One tick is about 100 ms of sleep. An interrupt here is swallowed.
     */
    private void increaseTimeOut() {

		_logger.debug("Increasing Timeout...");

		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

		timeOut++;
	}

	/*
	 * ======================== State Processing Methods
	 * =========================
	 */

	private void processIdle() throws Exception {

		_logger.debug("Processing IDLE State...");

		if (dataToSend.length != 0) {

			_logger.debug("Got Data to send - Switch to Sending State...");
			state = NEXO_ServiceState.RC_SEND_DATA;

			// Reset Timeout
			timeOut = 0;

		} else {

			Thread.sleep(100);
			busyCount++;

			// 100 polls of 100 ms give about 10 s before the error.
			if (busyCount > _busyTimeout) {
				_logger.debug("No Data To Send - Timing Out");
				sendError("Idle State Timeout");
			}

		}

	}

	private void processAckResendData() {

		_logger.debug(String.format("Timeout waiting Waiting for Acknowledgement from Device - Sending Attempt %d...",_ackTries +1));
		dataToSend = _lastData.getBytes();
		state = NEXO_ServiceState.RC_RESEND_DATA;

	}

	private void processWaitForAck() throws Exception {

		_logger.debug("Waiting for Acknowledgement from Device...");

		if (serialPort.getInputStream().available() > 0) {

			byte received = receiveChar();

			// Bytes other than ACK (6) are consumed and ignored, and the wait goes on.
			if (received == (byte) 0x06) {

				_logger.debug("Received Acknowledgement from Device - Switching to Receiving Data");
				state = NEXO_ServiceState.RC_RECEIVING_DATA;

				// Reset Timeout
				timeOut = 0;

				dataToSend = new byte[0];

			}

		} else if (timeOut > ackTimeout) {

			_ackTries++;
			// On the third timeout the message has been sent three times in all, about 3 s apart,
			// before the error.
			if (_ackTries >= 3) {

				_logger.debug("No Acknowledgement Received from Device - Timing Out");
				throw new Exception("Timeout waiting for ACK");

			}

			// Attempt Resend of data

			processAckResendData();

		} else {
			increaseTimeOut();
		}

	}

	private void processSendData(boolean initialSend) throws Exception {

		if (initialSend) {
			_ackTries = 0;
		}

		_logger.debug("Processing Data Send to Device...");

		// Send the Data
		sendMessage(dataToSend);

		// Move to Ack State, unless a failed send has stopped the machine
		if (state != NEXO_ServiceState.STOP)
			state = NEXO_ServiceState.RC_WAIT_ACK_AFTER_SEND;

		// Reset Timeout
		timeOut = 0;

		// processAckResendData refills this from _lastData.
		dataToSend = new byte[0];

	}

	private void processReceiveData() throws Exception {

		_logger.debug("Waiting for Data on Device to Process...");

		// Cleared so that a stale reply is not returned while waiting.
		dataReceived = new byte[0];

		ByteArrayOutputStream returnStream = new ByteArrayOutputStream();

		try {

			boolean completed = false;

			// The loop ends only on a chunk that ends in ETX. timeOut is not reset between chunks,
			// so the whole reply must arrive within about 90 s of the ACK.
			while (!completed) {

				if (serialPort.getInputStream().available() > 0) {

					byte[] readContent = readStream();

					// a failed read has already stopped the machine with its error
					if (readContent == null)
						return;

					if (readContent.length > 0) {

						char firstChar = (char) readContent[0];
						char lastChar = (char) readContent[readContent.length - 1];
						// STX is cut from the front of a chunk and ETX from its end. For example,
						// [2,'A','B'] then ['C',3] give "AB" and then "ABC".
						int startPos = (firstChar == (char) 2 ? 1 : 0);
						int lastPos = (lastChar == (char) 3 ? readContent.length - 1 : readContent.length);
						returnStream.write(readContent, startPos, lastPos - startPos);

						completed = (lastChar == (char) 3);

						dataReceived = returnStream.toByteArray();
					}

				} else if (timeOut > longTimeout) {

					_logger.debug("Timeout waiting for Received Data...");
					throw new Exception("Timeout waiting for Received Data");

				} else {
					increaseTimeOut();
				}
			}

			// The reply is acknowledged before the caller is woken. The thread then stops, so one
			// object serves one exchange.
			sendChar((byte) 0x06);
			dataWaiter.notifyData();
			timeOut = 0;

			_logger.debug("Sending Thread Stop...");

			state = NEXO_ServiceState.STOP;

		} finally {

			if (returnStream != null)
				returnStream.close();

		}

	}

}
