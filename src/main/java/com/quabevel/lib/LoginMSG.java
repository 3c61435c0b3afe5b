/*
 * Parses a login payload into users, one per ';' record with at least three '&' fields ordered
 * login name, numeric ID, password; shorter records are skipped, and a non-numeric ID throws.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class LoginMSG extends TCPmsg {
    public ArrayList<User> userList;

	public LoginMSG( TCPmsg m) {
		super( m);
		this.userList = new ArrayList<User>();
        String[] tempArr = data.split(";");
        for (int i = 0; i < tempArr.length; i++) {
            String[] tempUser = tempArr[i].split("&");
            if (tempUser.length >= 3) {
    			int ID = Integer.parseInt(tempUser[1]);
    			String logName = tempUser[0];
    			String pass = tempUser[2];
                 User usr = new User(ID,"", "", logName, pass, 0,0);
                 this.userList.add(usr);
            }
        }
	}
}
