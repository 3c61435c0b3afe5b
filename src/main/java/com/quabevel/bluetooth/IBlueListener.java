package com.quabevel.bluetooth;

/**
 * Receives the PTT data and the tether state BluetoothTether fires.
 */
public interface IBlueListener {
	public void dataRecv(BlueEvent event);
	public void bluetoothTethered(boolean isTethered);
}
