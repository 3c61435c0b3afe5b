/*
 * Implementers get one callback for each of six call states, and each callback is passed the
 * IncCall whose state changed.
 */
package com.quabevel.interfaces;

import com.quabevel.lib.radio.IncCall;

/**
 * Receives the call state changes CallStatus fires.
 */
public interface ICallStatusListener {
	public void incoming(IncCall call);
	public void decoded(IncCall call);
	public void ended(IncCall call);
	public void hangtime(IncCall call);
	public void inProgress(IncCall call);
	public void initiated(IncCall call);
}
