package services;

public enum NEXO_ServiceState {

	IDLE,
	/**
	 * This state has no handler, and reaching it stops with an error.
	 */
	RC_WAIT_LRC,
	RC_RECEIVING_DATA,
	RC_RESEND_DATA,
	RC_SEND_DATA,
	RC_WAIT_ACK_AFTER_SEND,
	STOP
}
