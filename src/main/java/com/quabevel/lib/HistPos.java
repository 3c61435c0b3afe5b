/*
 * One historical position: coordinates, speed, time, address and a heading in degrees. GetIconHead
 * maps the heading onto one of sixteen arrow drawables.
 */
package com.quabevel.lib;

public class HistPos {
	public double lat = 0;
	public double lng = 0;
	public int speed = 0;
	public long timeGMT = 0;
	/**
	 * Address starts empty; heading stays 0 unless set, as HistPosmsg does for each point after
	 * the first.
	 */
	public String Address = "";
	public int heading = 0;
	
	public HistPos() {
		
	}
	
	public HistPos(double lat, double lng, int speed, long timeGMT) {
		this.lat = lat;
		this.lng = lng;
		this.speed = speed;
		this.timeGMT = timeGMT;
	}
	
	public String toString(){
		return  " LAT: " + lat +
				" | LNG: " + lng +
				" | speed: " + speed +
				" | timeGMT: " + timeGMT +
				" | Address: " + Address;
	}
	
	//get arrow icon for heading
	 public int GetIconHead() {
		    // Each arrow covers a 22.5-degree sector centred on a multiple of 22.5: 0 selects
		    // arrow_e, 90 arrow_n, 180 arrow_v and 270 arrow_s. For example, 40 lies in 33.75 to
		    // 56.25 and gives arrow_ne. heading is an int, so the fractional bounds never tie. A
		    // value outside 0 to 360 matches no branch and returns -1.
		    int id = -1;
		    try {
			    if ((heading >= 0 && heading < 11.25) || 
			        (heading > 348.75 && heading <= 360)) id = R.drawable.arrow_e;
			    else if (heading >= 11.25 && heading < 33.75) id = R.drawable.arrow_ene;
			    else if (heading >= 33.75 && heading < 56.25) id = R.drawable.arrow_ne;
			    else if (heading >= 56.25 && heading < 78.75) id = R.drawable.arrow_nne;
			    else if (heading >= 78.75 && heading < 101.25) id = R.drawable.arrow_n;
			    else if (heading >= 101.25 && heading < 123.75) id = R.drawable.arrow_nnv;
			    else if (heading >= 123.75 && heading < 146.25) id = R.drawable.arrow_nv;
			    else if (heading >= 146.25 && heading < 168.75) id = R.drawable.arrow_vnv;
			    else if (heading >= 168.75 && heading < 191.25) id = R.drawable.arrow_v; 
			    else if (heading >= 191.25 && heading < 213.75) id = R.drawable.arrow_vsv;
			    else if (heading >= 213.75 && heading < 236.25) id = R.drawable.arrow_sv;
			    else if (heading >= 236.25 && heading < 258.75) id = R.drawable.arrow_ssv;
			    else if (heading >= 258.75 && heading < 281.25) id = R.drawable.arrow_s;
			    else if (heading >= 281.25 && heading < 303.75) id = R.drawable.arrow_sse;
			    else if (heading >= 303.75 && heading < 326.25) id = R.drawable.arrow_se;
			    else if (heading >= 326.25 && heading < 348.75) id = R.drawable.arrow_ese;
		    }
		    catch(Exception e) {
		    	SM.Debug("Erorr on select Arrows");
		    }
		    
		    return id;
	 }
}
