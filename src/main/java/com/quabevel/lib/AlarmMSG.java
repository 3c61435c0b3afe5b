/*
 * Parses a TCPmsg payload into Alarm objects: records are split on ';' and fields on '&', and
 * records with fewer than six fields are skipped. A static counter adds up the alarms parsed by
 * every instance.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class AlarmMSG extends TCPmsg {
    /**
     * Shared by all instances and never reset here.
     */
    public static int count = 0;
    public ArrayList<Alarm> alarmList = null;

    public AlarmMSG(TCPmsg tcp) {
        super(tcp);
        alarmList = new ArrayList<Alarm>();
        String[] tempArr = data.split(";");
        for (int i = 0; i < tempArr.length; i++) {
            String[] tempVeh = tempArr[i].split("&");
            if (tempVeh.length >= 6) {
                // Wire order is ack, idx, sc_id, description, time, type, so "1&5&9&fire&100&2"
                // gives ack 1, idx 5, sc_id 9, type 2. A non-numeric field throws
                // NumberFormatException out of the constructor.
                Alarm alarm = new Alarm(Integer.parseInt(tempVeh[1]), //idx
                        Integer.parseInt(tempVeh[5]), //type
                        tempVeh[3], //description
                        Integer.parseInt(tempVeh[4]), //timeGMT
                        Integer.parseInt(tempVeh[0]), //ack
                        Integer.parseInt(tempVeh[2])); //sc_id

                alarmList.add(alarm);
            }
        }
        count += alarmList.size();
        SM.Debug("alarmList size:" + alarmList.size() + " total:" + count);
    }

}
