/*
 * States of the FPOS_Serial exchange loop, from IDLE to STOP.
 */
package services;

public enum FPOS_ServiceState {
	IDLE,
	RC_WAIT_LRC,
	RC_RECEIVING_DATA,
	RC_WAIT_STX,
	RC_SEND_DATA,
	RC_WAIT_ACK_AFTER_SEND,
	STOP
}
