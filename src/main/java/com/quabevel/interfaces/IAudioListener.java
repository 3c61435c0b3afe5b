package com.quabevel.interfaces;

/**
 * Receives the audio packets TCPAudioClient reads from and writes to the audio socket.
 */
public interface IAudioListener {
	public void soundReceived(AudioEvent event);
	public void soundSent(AudioEvent event);
}
