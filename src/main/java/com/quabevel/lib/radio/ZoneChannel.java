package com.quabevel.lib.radio;

/**
 * One row of the zone/channel combo box: a zone alone is a section header, a zone with a channel
 * is a selectable channel row.
 */
public class ZoneChannel {
	private Zone zone;
	private Channel channel;

	public ZoneChannel(Zone zone) {
		this.zone = zone;
		this.channel = null;
	}

	public ZoneChannel(Zone zone, Channel channel) {
		this.zone = zone;
		this.channel = channel;
	}

	public Zone getZone() {
		return zone;
	}

	public Channel getChannel() {
		return channel;
	}

	public boolean isSection() {
		return channel == null;
	}

	@Override
	public String toString() {
		if (isSection())
			return zone != null ? zone.ZoneName : "";
		return channel.chName;
	}
}
