package com.quabevel.interfaces;

/**
 * Receives the playback state of a recording, as fired by RecordingListener.
 */
public interface IPlaybackListener {
	public void startPlaying();
	public void stopedPlaying();
	public void finishedPlaying();
	public void failedPlaying();
}
