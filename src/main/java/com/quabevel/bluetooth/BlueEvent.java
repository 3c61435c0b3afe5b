/*
 * Event object that carries a PTT value and a connection value from the Bluetooth tether to its
 * listeners, next to the standard event source.
 */
package com.quabevel.bluetooth;

import java.util.EventObject;

public class BlueEvent extends EventObject {
  private static final long serialVersionUID = -7646259130917916952L;
  private int PTTclicked;
  private int Connected;
  
  public BlueEvent(Object source, int _PTTclicked, int _connected) {
    super(source);
    PTTclicked = _PTTclicked;
    Connected = _connected;
  }

  public int PTTclicked() {
	  return this.PTTclicked;
  }
  
  public int Connected() {
	  return this.Connected;
  }
  
}
