/*
 * Pairs a sequence ID with a count; the empty constructor leaves seq_id null and count 0.
 */
package com.quabevel.lib;

public class HistCount {
	public String seq_id;
	public long count = 0;

	public HistCount() {
		
	}
	
	public HistCount(String seq_id, long count) {
		this.seq_id = seq_id;
		this.count = count;
	}
	
	public String toString() {
		return	"seq_id: " + seq_id +
				" | count: " + count;
	}
}
