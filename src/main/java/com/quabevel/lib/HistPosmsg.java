/*
 * Parses a history payload into HistPos points, with records split on ';' and fields on '&', then
 * gives each point a heading from its movement since the previous point. Headings are coarse,
 * always a multiple of 45 degrees, and a point that barely moved keeps the heading carried from
 * the one before.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class HistPosmsg extends TCPmsg {
    public int count = 0; 
    public ArrayList<HistPos> PosList;

    public HistPosmsg(TCPmsg tcp) {
		super(tcp);
		PosList = new ArrayList<HistPos>();		
		// One try covers the whole payload, so a bad record stops parsing but keeps the points
		// already added.
		try {
			String[] tempArr = data.split(";");
			for (int i = 0; i < tempArr.length; i++) {
				String[] tempVeh = tempArr[i].split("&");
				// Needs at least six fields and reads lat, lng, speed and time from positions 1,
				// 2, 3 and 5; positions 0 and 4 are ignored, and a seventh field, if present,
				// becomes the address.
				if (tempVeh.length >= 6) {
					HistPos tmpLast = new HistPos();
					tmpLast.lat = Double.parseDouble(tempVeh[1]);
					tmpLast.lng = Double.parseDouble(tempVeh[2]);
					tmpLast.speed = Integer.parseInt(tempVeh[3]);
					tmpLast.timeGMT = Long.parseLong(tempVeh[5]);
					if (tempVeh.length > 6) tmpLast.Address = tempVeh[6];
					PosList.add(tmpLast);
				}
			}
		} catch (Exception e) {
			SM.Debug("Error on parse hisotry:" + e.toString());
		}
		
		PosList = CalcHeadingForArray(PosList);
		count += PosList.size();
		SM.Debug("duda", "HistList size:" + PosList.size() + " total:" + count);
    }
    
    /**
     * Stores the list into PosList and sets headings in place: the first point keeps 0, and each
     * later point is compared with the one before it. Lists of zero or one point come back
     * untouched.
     */
    public ArrayList<HistPos> CalcHeadingForArray(ArrayList<HistPos> list) {
	    PosList = list;
	    if (PosList.size() > 1) {
	    	int Headingtmp = 0;
	    	HistPos oldPos = PosList.get(0);
	    	
		    for (int i = 1; i < PosList.size(); i++) {
		    	HistPos tmpPos = PosList.get(i);
		    	// Longitude is passed as X and latitude as Y, newest point first, along with the
		    	// last computed heading to carry forward.
		    	int tmpHead = CalcHead(tmpPos.lng,tmpPos.lat, oldPos.lng, oldPos.lat, Headingtmp);
		    	tmpPos.heading = tmpHead;
		    	Headingtmp = tmpHead;
		    	oldPos = tmpPos;
		    }
	    }
	    return PosList; 
    }
    
    //calculate heading
    private int CalcHead(double lastLocX, double lastLocY,double prevLocX, double prevLocY, int heading) {
    	// A change within ±0.00001 degrees on an axis counts as no movement on that axis.
    	double mdelta_min = -0.00001;
    	double delta_min  = 0.00001;
    	
		double dlng = (lastLocX - prevLocX);
        double dlat = (lastLocY - prevLocY);

        double blng = 0, blat = 0;
        int headcalc;

        // Both changes fall inside the band, so the previous heading is kept.
        if(dlat > mdelta_min && dlat < delta_min && mdelta_min < dlng && dlng < delta_min)
        {
            headcalc = heading;
        }
        else if(mdelta_min < dlat && dlat < delta_min)
        {
            blng = 1;
            if (dlng < 0)
            {
                headcalc = 180;
            }
            else
            {
                headcalc = 0;
            }
        }
        else
        {
            // Latitude moved: 90 when it grew, 270 otherwise. blat marks this so the second pass
            // can add a longitude component.
            blat = 1;
            if (dlat > 0)
            {
                headcalc = 90;
            }
            else
            {
                headcalc = 270;
            }
        }

        // The second pass turns 90 or 270 into a diagonal when longitude also moved. For example,
        // dlat 0.001 with dlng -0.001 gives 90 and then 135, and dlat -0.001 with dlng 0.001 gives
        // 270 and then 315.
        if(mdelta_min < dlng && dlng < delta_min)
        {
            // Reached only in the no-movement case, where a carried heading of 0 or 180 is tilted
            // by the sign of the tiny latitude change; a carried 0 with dlat 0.000005 becomes 45.
            if(blat == 0)
            {
                if (dlat > 0)
                {
                    if (headcalc == 180)
                    {
                        headcalc = 135;
                    }
                    if (headcalc == 0)
                    {
                        headcalc = 45;
                    }
                }
                else
                {
                    if (headcalc == 180)
                    {
                        headcalc = 225;
                    }
                    if (headcalc == 0)
                    {
                        headcalc = 315;
                    }
                }
            }
        }
        else
        {
            // blng is 0 here only when latitude set the heading, so the sign of the longitude
            // change picks the diagonal.
            if (blng == 0)
            {
                if (dlng < 0)
                {
                    if (headcalc == 90)
                    {
                        headcalc = 135;
                    }
                    if (headcalc == 270)
                    {
                        headcalc = 225;
                    }
                }
                else
                {
                    if (headcalc == 90)
                    {
                        headcalc = 45;
                    }
                    if (headcalc == 270)
                    {
                        headcalc = 315;
                    }
                }
            }
        }
        return headcalc;
    }
}
