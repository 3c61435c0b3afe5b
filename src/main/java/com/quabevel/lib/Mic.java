package com.quabevel.lib;

/**
 * The microphone state a radio reports (opcode 172): type, signal type, state and gain.
 */
public class Mic {
	public int mic_type = 0;
	public int signal_type = 0;
	public int mic_state = 0;
	public int mic_gain = 0;

	public Mic() {

	}

	@Override
	public String toString() {
		return "mic_type: " + mic_type + " | signal_type: " + signal_type +
				" | mic_state: " + mic_state + " | mic_gain: " + mic_gain;
	}
}
