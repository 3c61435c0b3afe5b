package com.quabevel.mandown;

/**
 * Receives the alarms ManDownFunctionality raises.
 */
public interface ManDownListener {
	public void onFalling();
	public void onMotionless();
}
