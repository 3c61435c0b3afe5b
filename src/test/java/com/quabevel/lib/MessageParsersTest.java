/*
 * Builds framed messages by hand and checks that each message parser pulls its fields out in
 * order, with '&' between fields and ';' between records; the radio payloads also use '#', ':',
 * '@', ',' and '/'. Other tests work over loopback sockets. They check that TCPhandler frames and
 * reads messages across read and length-digit boundaries, and that TCPmsgParser delivers each
 * queued message to its listeners while a listener throws or one is added. The last test checks
 * that TCPService connects where it is told and goes quiet once destroyed. The socket tests share
 * the static TCPhandler.msgList and the parser's listeners, so each test stops its handler or
 * parser and clears its listeners.
 */
package com.quabevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabevel.interfaces.ITCPListener;
import com.quabevel.lib.radio.Zone;
import com.quabevel.services.TCPService;
import com.quabevel.services.TCPhandler;
import com.quabevel.services.TCPmsgParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MessageParsersTest {

	/** A message as TCPhandler frames it: "#len#seq#op#payload#", len counting the whole frame. */
	private static TCPmsg frame(int op, String payload) {
		// The frame's length counts its own digits, so it is found as a fixed point. For op 86 and
		// payload "42", rest is "#1.5#86#42#" (11 chars), len starts at 13, becomes 11+1+2 = 14,
		// and stays there, giving "#14#1.5#86#42#".
		String rest = "#1.5#" + op + "#" + payload + "#";
		int len = rest.length() + 2;
		while (len != rest.length() + 1 + String.valueOf(len).length())
			len = rest.length() + 1 + String.valueOf(len).length();
		TCPmsg msg = new TCPmsg(("#" + len + rest).toCharArray());
		// A framing mistake fails here, before any parser sees the message.
		assertTrue(msg.OK);
		return msg;
	}

	@Test
	public void loginAndVehicleListsAreParsed() {
		// Each ';'-ended record is login&id&password, so the id sits between the two strings.
		LoginMSG login = new LoginMSG(frame(40, "dispatcher&7&secret;busy&8&pw;"));
		assertEquals(2, login.userList.size());
		assertEquals(7, login.userList.get(0).id);
		assertEquals("dispatcher", login.userList.get(0).login);
		assertEquals("secret", login.userList.get(0).password);

		// sc_id&imei&lp&name&..&driver_id&..&online
		VehMSG veh = new VehMSG(frame(41, "12&353001&4711&Van 1&3&101&0&1;13&353002&4712&Car 2&3&89&0&0;"));
		assertEquals(2, veh.vehList.size());
		Vehicle van = veh.vehList.get(0);
		assertEquals(12, van.sc_id);
		assertEquals("353001", van.imei);
		assertEquals(4711, van.lp);
		assertEquals("Van 1", van.name);
		assertEquals(101, van.driver_id);
		// A last field of 1 gives status true, and 0 gives false.
		assertTrue(van.status);
		assertFalse(veh.vehList.get(1).status);
	}

	@Test
	public void smsAlarmAndRecordingListsAreParsed() {
		// The fields are idx, status, time, text, source, destination and seq_idx; seq_idx stays a
		// string, dot included.
		SMSmsg sms = new SMSmsg(frame(42, "5&1&1700000000&hello&101&7&101.1700000000;6&2&1700000100&ok&7&102&7.1700000100;"));
		assertEquals(2, sms.smsList.size());
		SMS first = sms.smsList.get(0);
		assertEquals(5, first.idx);
		assertEquals(1, first.status);
		assertEquals(1700000000, first.timeGMT);
		assertEquals("hello", first.mess);
		assertEquals(101, first.sc_id_sour);
		assertEquals(7, first.sc_id_dest);
		assertEquals("101.1700000000", first.seq_idx);

		// The leading 0 and 1 are expected to give typestr "emergency" and "speed". The last field
		// 0 gives ack 0, while 3 gives ack 1, so ack is not the raw number.
		AlarmMSG alarms = new AlarmMSG(frame(47, "0&15&101&Emergency button&1700000000&0;1&16&102&Too fast&1700000100&3;"));
		assertEquals(2, alarms.alarmList.size());
		Alarm alarm = alarms.alarmList.get(0);
		assertEquals(15, alarm.idx);
		assertEquals(101, alarm.sc_id);
		assertEquals("Emergency button", alarm.description);
		assertEquals(1700000000, alarm.timeGMT);
		assertEquals(0, alarm.ack);
		assertEquals("emergency", alarm.typestr);
		assertEquals(1, alarms.alarmList.get(1).ack);
		assertEquals("speed", alarms.alarmList.get(1).typestr);

		RecordMSG records = new RecordMSG(frame(49, "31&1700000000&1700000030&1&2&101&1;"));
		Recording rec = records.recordList.get(0);
		assertEquals(31, rec.ID);
		assertEquals(1700000000, rec.startGMT);
		assertEquals(1700000030, rec.endGMT);
		assertEquals(1, rec.gwID);
		assertEquals(2, rec.radioGWID);
		assertEquals(101, rec.subID);
		assertEquals(1, rec.typeID);
	}

	@Test
	public void positionsAreParsed() {
		// Op 131 carries one position with '#' between its fields, not a list of '&' records.
		GPS gps = new GPSmsg(frame(131, "353001#1700000000#50#46.77#23.59")).gpsValue;
		assertEquals(353001, gps.imei);
		assertEquals(1700000000, gps.timeGMT);
		assertEquals(50, gps.speed);
		assertEquals(46.77, gps.lat, 1e-9);
		assertEquals(23.59, gps.lng, 1e-9);

		LastPosmsg last = new LastPosmsg(frame(45, "101&46.77&23.59&40&0&1700000000;102&46.5&23.1&0&1&1700000100;"));
		assertEquals(2, last.PosList.size());
		LastPos pos = last.PosList.get(0);
		assertEquals(101, pos.imei);
		assertEquals(46.77, pos.lat, 1e-9);
		assertEquals(23.59, pos.lng, 1e-9);
		assertEquals(40, pos.speed);
		assertEquals(1700000000, pos.timeGMT);
		// A fifth field of 0 is expected to give isON true, and 1 gives false.
		assertTrue(pos.isON);
		assertFalse(last.PosList.get(1).isON);

		// the second position has no address; north, then east
		HistPosmsg hist = new HistPosmsg(frame(46,
				"101&46.77&23.59&30&0&1700000000&Main St;101&46.78&23.59&35&0&1700000060;101&46.78&23.60&20&0&1700000120&Bridge;"));
		assertEquals(3, hist.PosList.size());
		HistPos start = hist.PosList.get(0);
		assertEquals("Main St", start.Address);
		assertEquals(30, start.speed);
		assertEquals(1700000000, start.timeGMT);
		// A record without its seventh field gets an empty address, not null.
		assertEquals("", hist.PosList.get(1).Address);
		// Heading comes from the move since the previous point: north (latitude up) gives 90, and
		// east (longitude up) gives 0.
		assertEquals(90, hist.PosList.get(1).heading);
		assertEquals("Bridge", hist.PosList.get(2).Address);
		assertEquals(0, hist.PosList.get(2).heading);

		HistCount count = new HistCountmsg(frame(86, "42")).histcountValue;
		assertEquals(42, count.count);
		// seq_id is the frame's sequence field, "1.5" from frame().
		assertEquals("1.5", count.seq_id);
	}

	@Test
	public void radioStatusSubscriberStatusAndRadioListAreParsed() {
		// call data and subscriber status carry a 15-digit IMEI
		RadioMSG status = new RadioMSG(frame(50, "199#2&1&353001234567890&5&7"));
		// 353001234567890 does not fit an int, so these fields must be longs.
		assertEquals(353001234567890L, status.rStatus.incCall.Imei);
		assertEquals(353001234567890L, status.rStatus.incCall.callerID);
		assertEquals(5, status.rStatus.incCall.groupId);
		assertEquals(7, status.rStatus.incCall.userID);
		assertEquals(353001234567890L, new RadioMSG(frame(50, "250#353001234567890&1")).suStatus.imei);

		// the second zone has no channels
		RadioMSG list = new RadioMSG(frame(50, "200#1&1&353001&10.0.0.5&1:1:North:13/3/Ch3,11/1/Ch1,12/2/Ch2@2:2:Empty:"));
		assertEquals(1, list.RadioGWList.size());
		Zone north = list.RadioGWList.get(0).zoneList.get(0);
		// The channels arrive as Ch3, Ch1, Ch2, so the order is checked only after sorting.
		north.sortChannelListByChannelID();
		assertEquals("Ch1 Ch2 Ch3", north.channelList.get(0).chName + " " + north.channelList.get(1).chName + " " + north.channelList.get(2).chName);
		assertEquals("Empty", list.RadioGWList.get(0).zoneList.get(1).ZoneName);
		// Unlike XMLParser, this path leaves an empty zone with no channels.
		assertEquals(0, list.RadioGWList.get(0).zoneList.get(1).channelList.size());
	}

	/** TCPhandler.Write declares the whole frame's length, also where the count gains a digit. */
	@Test
	public void framesWrittenAtEachLengthBoundaryParseBack() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TCPhandler tcp = new TCPhandler(RuntimeEnvironment.getApplication(), "127.0.0.1", server.getLocalPort());
			try (Socket peer = server.accept()) {
				InputStream in = peer.getInputStream();
				// r: the frame's length after "#len"; "#1" + "#30#" + payload + "#"
				for (int r : new int[] { 8, 9, 97, 98, 99, 996, 997, 998, 999 }) {
					// msg is r-2 chars, so "#1" + msg is r chars. For r = 8 the whole frame needs
					// 1+1+8 = 10 chars, which is two digits, so it is declared 11: "#11#1#30#x#".
					// r = 97 and r = 996 likewise push the length to 101 and 1001.
					String msg = "#30#" + "x".repeat(r - 7) + "#";
					while (!tcp.Write("1", msg)) Thread.sleep(20);
					// Reads the leading '#' and the length digits, then the r-1 chars left after
					// the '#' that ends the length.
					StringBuilder frame = new StringBuilder().append((char) in.read());
					for (char c; (c = (char) in.read()) != '#'; ) frame.append(c);
					frame.append('#').append(new String(in.readNBytes(r - 1), "US-ASCII"));
					assertTrue(frame.toString(), new TCPmsg(frame.toString().toCharArray()).OK);
				}
			} finally {
				// Stopping in finally ends the handler's thread even when an assertion fails.
				tcp.Stop();
			}
		}
	}

	/** A listener that runs the action on the named event and ignores the others. */
	private static ITCPListener on(String event, Callable<?> action) {
		// equals and hashCode answer by identity, so the proxy can be stored and found in listener
		// collections.
		return (ITCPListener) Proxy.newProxyInstance(ITCPListener.class.getClassLoader(), new Class<?>[] { ITCPListener.class },
				(proxy, m, args) -> m.getName().equals(event) ? action.call() : m.getName().equals("equals") ? proxy == args[0]
						: m.getName().equals("hashCode") ? System.identityHashCode(proxy) : null);
	}

	/**
	 * Polls every 20 ms for up to 5 s. It returns false rather than throwing, so the caller's
	 * assertTrue names what never happened.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end) return false;
		return true;
	}

	private static ServerSocket server() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// A handler that never connects makes accept throw after 5 s instead of hanging the test.
		server.setSoTimeout(5000);
		return server;
	}

	@Test
	public void eachMessageReachesTheListenersWhileOneFailsOrOneIsAddedDuringAnEvent() throws Exception {
		TCPmsgParser parser = new TCPmsgParser();
		try {
			AtomicInteger replies = new AtomicInteger();
			parser.addTCPListener(on("onConnectionReplyReceived", () -> {
				if (replies.incrementAndGet() == 1) throw new IllegalStateException("the first reply fails");
				return null;
			}));
			// The parser takes messages from the static TCPhandler.msgList, so two copies of one
			// reply mean the listener is called twice.
			TCPhandler.msgList = new LinkedList<>(Arrays.asList(frame(219, "2.3.1#1#7"), frame(219, "2.3.1#1#7")));
			// Reaching 2 shows that the exception from the first call did not stop delivery of the
			// next message.
			assertTrue("the reply after the failed one", waitFor(() -> replies.get() == 2));

			// a screen adds its listener while the status timer's thread is firing an event
			CountDownLatch inEvent = new CountDownLatch(1), added = new CountDownLatch(1);
			// This listener stays inside the event until the main thread has added another
			// listener.
			parser.addTCPListener(on("onTCPConnectionStatusReceived", () -> { inEvent.countDown(); return added.await(5, TimeUnit.SECONDS); }));
			FutureTask<Void> fire = new FutureTask<>(() -> TCPmsgParser._fireonTCPConnectionStatusEvent(true, true), null);
			new Thread(fire).start();
			assertTrue(inEvent.await(5, TimeUnit.SECONDS));
			parser.addTCPListener(on("onPONGReceived", () -> null));
			added.countDown();
			// get rethrows anything the firing thread raised while the listener list grew under
			// it.
			fire.get(5, TimeUnit.SECONDS);
		} finally {
			parser.Stop();
			// The listeners are cleared so that later tests' events don't reach these.
			parser.clearITCPListeners();
		}
	}

	/** A read boundary falls after a frame's first '#', then inside its length: the frame still arrives. */
	@Test
	public void aDelimiterOrLengthCutByAReadBoundaryStillStartsItsFrame() throws Exception {
		try (ServerSocket server = server()) {
			TCPhandler tcp = new TCPhandler(RuntimeEnvironment.getApplication(), "127.0.0.1", server.getLocalPort());
			try (Socket peer = server.accept()) {
				OutputStream out = peer.getOutputStream();
				// Frame 92 is "#11#0.0#92#" (11 chars) and frame 219 is "#14#0.0#219#1#" (14). The
				// first read ends with the next frame's '#' alone. The third read ends with "#1",
				// cutting the length 14 in two.
				String[] reads = { "#11#0.0#92##", "14#0.0#219#1#", "#11#0.0#92##1", "4#0.0#219#1#" };
				for (int i = 0; i < reads.length; i++) {
					out.write(reads[i].getBytes("US-ASCII"));
					// Each read completes exactly one frame, so the list grows by one per read.
					int frames = i + 1;
					assertTrue(reads[i], waitFor(() -> TCPhandler.msgList.size() == frames));
				}
				assertEquals(Arrays.asList(92, 219, 92, 219), Arrays.asList(TCPhandler.msgList.stream().map(m -> m.opCode).toArray()));
			} finally {
				tcp.Stop();
			}
		}
	}

	@Test
	public void theServiceConnectsToTheServerItIsGivenAndItsDestroyEndsTheConnectionAndItsEvents() throws Exception {
		try (ServerSocket first = server(); ServerSocket second = server()) {
			AppParams.IP = "127.0.0.1";
			// TCPService reads its first server from the static AppParams when it is created.
			AppParams.PORT = String.valueOf(first.getLocalPort());
			ServiceController<TCPService> controller = Robolectric.buildService(TCPService.class).create();
			TCPService service = controller.get();
			try {
				service.stopTCPConnection();
				service.updateTCPparameters("127.0.0.1", String.valueOf(second.getLocalPort()));
				// accept only returns if the service connected to the second server; otherwise it
				// times out after 5 s.
				second.accept().close();
				TCPhandler tcp = service.getTCPConnection();
				AtomicInteger statusEvents = new AtomicInteger();
				service.addITCPListener(on("onTCPConnectionStatusReceived", statusEvents::incrementAndGet));
				controller.destroy();
				assertFalse("the connection is stopped", tcp.isAlive());
				// Events fired before destroy finished are dropped, so only later ones are
				// counted.
				statusEvents.set(0);
				Thread.sleep(3500); // the status timer's period is 3 s
				assertEquals(0, statusEvents.get());
			} finally {
				// Stops the parser and clears its listeners so they don't outlive this test.
				service.getTCPmsgParser().Stop();
				service.clearITCPListeners();
			}
		}
	}
}
