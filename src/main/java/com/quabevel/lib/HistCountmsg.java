/*
 * Strips every '#' from the payload, reads what remains as one long count, and tags it with this
 * message's seqID.
 */
package com.quabevel.lib;

public class HistCountmsg extends TCPmsg{
    public HistCount histcountValue;

    public long count = 0;

    public HistCountmsg(TCPmsg tcp) {
		super(tcp);
        String date4parsing = data.replace("#", "");
        histcountValue = new HistCount();
        histcountValue.count = Long.parseLong(date4parsing);
        histcountValue.seq_id = seqID;

    }
}
