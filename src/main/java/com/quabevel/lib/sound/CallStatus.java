/*
 * Keeps one static list of call status listeners for the whole process and passes each call state
 * change to all of them. Each method is synchronized on the class, so adding, removing and firing
 * never overlap. Listeners run on the firing thread, in the order they were added. A listener that
 * throws stops delivery to the listeners after it, and the exception goes to the caller.
 */
package com.quabevel.lib.sound;

import com.quabevel.interfaces.ICallStatusListener;
import com.quabevel.lib.radio.IncCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//Class for raising call status events
public class CallStatus {
	/**
	 * A listener added twice is kept twice and gets each event twice; remove drops only its first
	 * entry.
	 */
	private static List<ICallStatusListener> _listenersStatus = new ArrayList<ICallStatusListener>();

	public static synchronized void addCallStatusListener(ICallStatusListener l) {
		_listenersStatus.add(l);
	}

	public static synchronized void removeCallStatusListener(ICallStatusListener l) {
		_listenersStatus.remove(l);
	}

	public static synchronized void clearCallStatusListeners() {
		_listenersStatus.clear();
	}

	public static synchronized void _fireDecodedEvent(IncCall call) {
		Iterator<ICallStatusListener> i = _listenersStatus.iterator();
		while (i.hasNext()) {
			// Callbacks run while the class lock is held; a listener that adds or removes
			// listeners from inside a callback changes the list during iteration and gets a
			// ConcurrentModificationException.
			i.next().decoded(call);
		}
	}
	
	public static synchronized void _fireInitiatedEvent(IncCall call) {
		Iterator<ICallStatusListener> i = _listenersStatus.iterator();
		while (i.hasNext()) {
			i.next().initiated(call);
		}
	}
	
	public static synchronized void _fireInProgressEvent(IncCall call) {
		Iterator<ICallStatusListener> i = _listenersStatus.iterator();
		while (i.hasNext()) {
			i.next().inProgress(call);
		}
	}
	
	public static synchronized void _fireHangtimeEvent(IncCall call) {
		Iterator<ICallStatusListener> i = _listenersStatus.iterator();
		while (i.hasNext()) {
			i.next().hangtime(call);
		}
	}
	
	public static synchronized void _fireEndedEvent(IncCall call) {
		Iterator<ICallStatusListener> i = _listenersStatus.iterator();
		while (i.hasNext()) {
			i.next().ended(call);
		}
	}
	
	public static synchronized void _fireIncomingEvent(IncCall call) {
		Iterator<ICallStatusListener> i = _listenersStatus.iterator();
		while (i.hasNext()) {
			i.next().incoming(call);
		}
	}
	
}
