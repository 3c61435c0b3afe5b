/*
 * Builds Vehicle objects from the body of a message. Each ";" record with at least seven "&"
 * fields becomes one entry, and an optional eighth field sets its status.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class VehMSG extends TCPmsg
{
	public ArrayList<Vehicle> vehList = new ArrayList<Vehicle>();

	public VehMSG(final TCPmsg m)
	{
		super(m);

		final String date4parsing = data;
		SM.Debug("date4parsing:" + date4parsing);
		final String[] tempArr = date4parsing.split(";");
		SM.Debug("tempArr.length:" + tempArr.length);

		for (int i = 0; i < tempArr.length; i++) 
		{
			final String[] tempVeh = tempArr[i].split("&");

			if(tempVeh.length>=7)
			{
				// Fields map to sc_id, imei, expDate, name and driverID. Fields 4 and 6 are not
				// read, and the other constructor arguments are zero. A non-numeric field throws
				// out of the constructor.
				final Vehicle veh = new Vehicle(Integer.parseInt(tempVeh[0]), tempVeh[1], 
						Integer.parseInt(tempVeh[2]), tempVeh[3], 
						Integer.parseInt(tempVeh[5]), 0, 0, 0);
				// status is true only when the eighth field equals 1.
				if(tempVeh.length > 7)
					veh.status = (Integer.parseInt(tempVeh[7]) == 1 ? true : false);
				vehList.add(veh);
			}
		}

		SM.Debug("vehList vehList:"+vehList.size());
	}
}
