/*
 * Adds a last known position, speed, time, address and on/off flag to a Vehicle.
 * SetDataFromLastPos replaces all of these. SetNewPosition updates only the position, time and
 * speed, and marks the vehicle on. GetUnixTimeDisplay formats the stored time for display.
 */
package com.quabevel.lib;

import android.util.Log;

import java.text.SimpleDateFormat;

public class SuperVehicle extends Vehicle
{
	public double lat;
	public double lng;
	public boolean needUpdate = false;
	public int speed;
	public long timeGMT;
	public String Address;
	public boolean isON;

	public SuperVehicle(final long _sc_id, final String _imei, final long _expDate, final String _name, final long _driverID, final int _timeRout, final int _interval, final int _isStolen ) {
		super(_sc_id, _imei, _expDate, _name, _driverID, _timeRout, _interval, _isStolen);
		lat = 0;
		lng = 0;
		needUpdate = false;
		speed = 0;
		timeGMT = 0;
		Address = "";
		isON = false;
	}

	/**
	 * The boxed arguments are unboxed on assignment. A null Double or Boolean throws
	 * NullPointerException, which the catch logs, so fields assigned before it keep their new
	 * values.
	 */
	public void SetDataFromLastPos(final Double _lat, final Double _lng, final long _time, final int _speed, final String _Address, final Boolean _isON)
	{
		try
		{
			lat = _lat;
			lng = _lng;
			timeGMT = _time;
			speed = _speed;
			Address = _Address;
			isON = _isON;
		}
		catch (final Exception ex)
		{
			Log.d("Erorr", "Contert Error:" + ex.toString());
		}
	}

	/**
	 * Address is left unchanged. isON becomes true on every new position.
	 */
	public void SetNewPosition(final Double _lat, final Double _lng, final long _time, final int _speed)
	{
		try
		{
			lat = _lat;
			lng = _lng;
			timeGMT = _time;
			speed = _speed;
			isON = true;
		}
		catch (final Exception ex)
		{
			Log.d("Erorr", "Contert Error:" + ex.toString());
		}
	}

	/**
	 * timeGMT is in seconds, so it is multiplied by 1000 to get the milliseconds SimpleDateFormat
	 * expects. The result uses the device's default time zone and locale.
	 */
	public String GetUnixTimeDisplay()
	{
		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MMM");
		return sdf.format(timeGMT * 1000);
	}

	@Override
	public String toString()
	{
		return "name: " + name + "imei: " + imei + " | LAT: " + lat + " | LNG: " + lng  + " | speed: " + speed	+ " | timeGMT: " + timeGMT + " | Address: " + Address + " | isON: " + isON;
	}
}
