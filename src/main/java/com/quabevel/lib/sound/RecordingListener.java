/*
 * Holds a static list of playback listeners and notifies each one when playback starts, stops,
 * finishes or fails. Every method is synchronized on the class, so listeners are called on the
 * firing thread, in insertion order, while the lock is held.
 */
package com.quabevel.lib.sound;

import com.quabevel.interfaces.IPlaybackListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecordingListener {
	/**
	 * Duplicates are allowed; removePlaybackListener drops only the first matching entry.
	 */
	private static List<IPlaybackListener> _listeners = new ArrayList<IPlaybackListener>();

	public static synchronized void addPlaybackListener(IPlaybackListener l) {
		_listeners.add(l);
	}

	public static synchronized void removePlaybackListener(IPlaybackListener l) {
		_listeners.remove(l);
	}

	public static synchronized void _fireStartPlaying(final String filename) {
		Iterator<IPlaybackListener> i = _listeners.iterator();
		while (i.hasNext()) {
			// A listener that throws ends the loop, so the listeners after it are not notified.
			i.next().startPlaying();
		}
	}
	
	public static synchronized void _fireStopPlaying() {
		Iterator<IPlaybackListener> i = _listeners.iterator();
		while (i.hasNext()) {
			i.next().stopedPlaying();
		}
	}
	
	public static synchronized void _fireFinishPlaying() {
		Iterator<IPlaybackListener> i = _listeners.iterator();
		while (i.hasNext()) {
			i.next().finishedPlaying();
		}
	}
	
	public static synchronized void _fireFailedPlaying() {
		Iterator<IPlaybackListener> i = _listeners.iterator();
		while (i.hasNext()) {
			i.next().failedPlaying();
		}
	}
}
