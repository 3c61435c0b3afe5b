/*
 * Plain holder for one text message: its index, status, time, text, destination and source ids,
 * and sequence string.
 */
package com.quabevel.lib;

public class SMS {

	public int    idx;
	public int    status;
	public int    timeGMT;
	public String mess;
	public long   sc_id_dest;
	public long   sc_id_sour;
	public String seq_idx;
	
	
	/**
	 * All numbers start at zero and both strings start empty, so toString never prints null for a
	 * default instance.
	 */
	public SMS()
	{
		idx = 0;
		status = 0;
		timeGMT = 0;
		mess = "";
		sc_id_dest = 0;
		sc_id_sour = 0;		
		seq_idx = "";
	}
	
	/**
	 * seq_idx is not a parameter and starts empty. Callers set it afterwards if needed.
	 */
	public SMS(int _idx, int _status, int _timeGMT, String _mess, long _sc_id_dest, long _sc_id_sour)
	{
		idx = _idx;
		status = _status;
		timeGMT = _timeGMT;
		mess = _mess;
		sc_id_dest = _sc_id_dest;
		sc_id_sour = _sc_id_sour;
		seq_idx = "";		
	}

	@Override
	public String toString() {
		return "idx: " + idx + " | status: " + status + " | timeGMT: " + timeGMT +
				" | mess: " + mess + " | sc_id_dest: " + sc_id_dest + " | sc_id_sour: " + sc_id_sour +
				" | seq_idx: " + seq_idx ;
	}
}
