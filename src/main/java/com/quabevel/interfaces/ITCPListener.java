/*
 * Implementers must handle 24 callbacks: 20 of them take the TCPEvent of one parsed reply, and the
 * last 4 report the connection and pongs.
 */
package com.quabevel.interfaces;

/**
 * Receives the events TCPmsgParser fires for each message it parses and for the state of the TCP
 * connection.
 */
public interface ITCPListener {
	public void onLoginReceived(TCPEvent event);
	public void onGPSReceived(TCPEvent event);
	public void onSMSReceived(TCPEvent event);
	public void onVehiclesReceived(TCPEvent event);
	public void onLastSMSsReceived(TCPEvent event);
	public void onSMSAckReceived(TCPEvent event);
	public void onNewSMSReceived(TCPEvent event);
	public void onLastPositionsReceived(TCPEvent event);
	public void onRadioMsgReceived(TCPEvent event);
	public void onHistoryPositionsReceived(TCPEvent event);
	public void onHistoryPositionsCountReceived(TCPEvent event);
	public void onAlarmsReceived(TCPEvent event);
	public void onAlarmAckReceived(TCPEvent event);
	public void alarmLiveRecv(TCPEvent event);
	public void onRecordingPlayReceived(TCPEvent event);
	public void onPollReceived(TCPEvent event);
	public void onConnectionReplyReceived(TCPEvent event);
	public void onContactsListReceived(TCPEvent event);
	public void onRecordingsListReceived(TCPEvent event);
	public void onTextMessagesListReceived(TCPEvent event);
	/**
	 * The down and up callbacks both pass whether the connection was up before this report.
	 */
	public void onTCPConnectionDown(boolean previuosWasConnectionUp);
	public void onTCPConnectionUp(boolean previuosWasConnectionUp);
	/**
	 * This callback carries both the current connection state and the one known before.
	 */
	public void onTCPConnectionStatusReceived(boolean isConnectionUp, boolean previuosWasConnectionUp);
	/**
	 * It takes no event; it only signals that a pong arrived.
	 */
	public void onPONGReceived();
}
