// Stand-in for the dispatch gateway (the server that commands the radios), which can't be had here.
package dispatchgateway;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;

/**
 * Plain-Java stand-in for the dispatch gateway, speaking the protocol of /work/shared/PROTOCOL.md as
 * the app's code speaks it. Control channel on 127.0.0.1:13570 ("#len#seq#op#f1#...#" frames), raw
 * PCM audio (8000 Hz, 16-bit LE, stereo = 32000 B/s) on 127.0.0.1:50003. Data comes from a small
 * text file (see gateway-data.txt). Replies go to the connection a request came in on; server
 * pushes (132, incoming calls) and audio go to the most recent connection on each port.
 * Login result rule: 0 = unknown user or wrong md5(password); 2 = user flagged "elsewhere" in the
 * data file (already logged in elsewhere); 1 otherwise.
 */
public class DispatchGateway {
    public static final int CONTROL_PORT = 13570, AUDIO_PORT = 50003, BYTES_PER_SEC = 32000;
    static final long DELIVERY_DELAY_MS = 1000, STATUS_GAP_MS = 200;

    record User(String name, String password, int id, boolean elsewhere) {}
    record Contact(int dbID, long id, String name, int parent, int type) {}
    record Rec(int dbID, long radioID, long initRadioID, int callType, int outgoing, long time, int secs) {}
    static final class Msg {
        final int dbID; final long radioID, time; final String text; final int outgoing; volatile int status;
        Msg(int dbID, long radioID, long time, int outgoing, int status, String text) {
            this.dbID = dbID; this.radioID = radioID; this.time = time; this.outgoing = outgoing; this.status = status; this.text = text;
        }
    }

    /** One client connection (control or audio). Writes are serialized. */
    final class Conn {
        final Socket s; final OutputStream out;
        Conn(Socket s) throws IOException { this.s = s; out = new BufferedOutputStream(s.getOutputStream()); }
        synchronized boolean write(byte[] b, int n) {
            try { out.write(b, 0, n); out.flush(); return true; } catch (IOException e) { close(); return false; }
        }
        boolean send(String frame) {
            boolean ok = write(frame.getBytes(StandardCharsets.US_ASCII), frame.length());
            if (ok) { synchronized (sent) { sent.add(frame); } log("TX " + frame); }
            return ok;
        }
        void close() { try { s.close(); } catch (IOException ignored) {} }
    }

    // ---- data (from the file; texts also grow with what the app sends / what is pushed) ----
    private String firmware = "2.3.1", mode = "tetra";
    private boolean pttSilent; // "ptt silent": PTT requests get no 126 reply
    private volatile int radioId = 100, zone = 1, channel = 1;
    private volatile boolean smsAck = true;
    private final List<User> users = new ArrayList<>();
    private final List<Contact> contacts = new ArrayList<>();
    private final List<Msg> texts = new CopyOnWriteArrayList<>();
    private final List<Rec> recordings = new ArrayList<>();
    private final AtomicInteger nextDbId = new AtomicInteger(1000), nextTmSeq = new AtomicInteger(1);

    // ---- runtime ----
    private final int ctrlPort, audioPort;
    private volatile boolean running, verbose, answerPings = true;
    private ServerSocket ctrlServer, audioServer;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private volatile Conn ctrl, audio; // most recent connection on each port
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService exec;
    private final List<String> received = new ArrayList<>(), receivedFrames = new ArrayList<>(), sent = new ArrayList<>();
    private final Set<Integer> claimed = new HashSet<>();
    private final AtomicLong micBytes = new AtomicLong(), audioBytesSent = new AtomicLong();
    private volatile int lastPttOp;

    public DispatchGateway(Path dataFile) throws IOException { this(dataFile, CONTROL_PORT, AUDIO_PORT); }

    /** Ports may be 0 (ephemeral; see controlPort()/audioPort()), but the app hard-codes audio 50003. */
    public DispatchGateway(Path dataFile, int controlPort, int audioPort) throws IOException {
        ctrlPort = controlPort; this.audioPort = audioPort;
        load(Files.readAllLines(dataFile, StandardCharsets.UTF_8));
    }

    private void load(List<String> lines) {
        int maxDb = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+");
            try {
                switch (w[0]) {
                    case "firmware" -> firmware = w[1];
                    case "mode" -> mode = w[1].toLowerCase(Locale.ROOT);
                    case "ptt" -> pttSilent = w[1].equalsIgnoreCase("silent");
                    case "radio" -> radioId = Integer.parseInt(w[1]);
                    case "current" -> { zone = Integer.parseInt(w[1]); channel = Integer.parseInt(w[2]); }
                    case "smsack" -> { if (w[1].equalsIgnoreCase("off")) smsAck = false; else nextTmSeq.set(Integer.parseInt(w[1])); }
                    case "user" -> users.add(new User(w[1], w[2], Integer.parseInt(w[3]), w.length > 4 && w[4].equalsIgnoreCase("elsewhere")));
                    case "private", "group", "zone" -> contacts.add(new Contact(Integer.parseInt(w[1]), Long.parseLong(w[2]), rest(line, 3),
                            0, w[0].equals("private") ? 1 : w[0].equals("group") ? 2 : 4));
                    case "channel" -> contacts.add(new Contact(Integer.parseInt(w[1]), Long.parseLong(w[2]), rest(line, 4), Integer.parseInt(w[3]), 5));
                    case "text" -> texts.add(new Msg(Integer.parseInt(w[1]), Long.parseLong(w[2]), Long.parseLong(w[3]),
                            Integer.parseInt(w[4]), Integer.parseInt(w[5]), rest(line, 6)));
                    case "recording" -> recordings.add(new Rec(Integer.parseInt(w[1]), Long.parseLong(w[2]), Long.parseLong(w[3]),
                            Integer.parseInt(w[4]), Integer.parseInt(w[5]), Long.parseLong(w[6]), Math.max(0, Integer.parseInt(w[7]))));
                    default -> throw new IllegalArgumentException("unknown record");
                }
                if (w[0].equals("text") || w[0].equals("recording")) maxDb = Math.max(maxDb, Integer.parseInt(w[1]));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("bad data line: " + raw + " (" + e + ")", e);
            }
        }
        // channels (5) before their zones (4): the app files a channel under a stand-in zone until the
        // zone comes, while a zone's 204 broadcast before its channels makes the TRBO screen add a
        // placeholder channel that then keeps the real one out
        contacts.sort(Comparator.comparingInt(c -> c.type() == 4 ? 6 : c.type()));
        nextDbId.set(Math.max(1000, maxDb + 1));
    }

    /** Text after the first n blank-separated words of line. */
    private static String rest(String line, int n) {
        String[] w = line.split("\\s+", n + 1);
        if (w.length <= n) throw new IllegalArgumentException("missing text");
        return w[n];
    }

    // ================= lifecycle =================

    public synchronized void start() throws IOException {
        if (running) return;
        ctrlServer = bind(ctrlPort); audioServer = bind(audioPort);
        exec = Executors.newScheduledThreadPool(4, r -> { Thread t = new Thread(r, "gw-task"); t.setDaemon(true); return t; });
        running = true;
        spawn("gw-accept-ctrl", () -> acceptLoop(ctrlServer, true));
        spawn("gw-accept-audio", () -> acceptLoop(audioServer, false));
        log("listening on 127.0.0.1:" + controlPort() + " (control), 127.0.0.1:" + audioPort() + " (audio)");
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return ss;
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        for (ServerSocket ss : List.of(ctrlServer, audioServer)) try { ss.close(); } catch (IOException ignored) {}
        conns.forEach(Conn::close);
        exec.shutdownNow();
        for (Thread t : threads) { t.interrupt(); try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
        try { exec.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        threads.clear(); conns.clear(); ctrl = null; audio = null;
        log("stopped");
    }

    private void spawn(String name, Runnable r) {
        threads.removeIf(t -> !t.isAlive());
        Thread t = new Thread(r, name); t.setDaemon(true); threads.add(t); t.start();
    }

    private void acceptLoop(ServerSocket ss, boolean control) {
        while (running) {
            try {
                Socket s = ss.accept();
                s.setTcpNoDelay(true);
                Conn c = new Conn(s);
                conns.add(c);
                if (control) ctrl = c; else audio = c;
                log((control ? "control" : "audio") + " client connected from " + s.getRemoteSocketAddress());
                spawn(control ? "gw-ctrl" : "gw-audio", () -> { if (control) readControl(c); else readAudio(c); });
            } catch (IOException e) {
                if (running) log("accept failed: " + e);
            }
        }
    }

    /** Mic PCM from the app: counted, then discarded. */
    private void readAudio(Conn c) {
        byte[] b = new byte[4096];
        try (InputStream in = c.s.getInputStream()) {
            for (int n; (n = in.read(b)) > 0; ) micBytes.addAndGet(n);
        } catch (IOException ignored) {
        } finally { c.close(); conns.remove(c); if (audio == c) audio = null; }
    }

    private void readControl(Conn c) {
        StringBuilder buf = new StringBuilder();
        char[] cb = new char[2048];
        try (Reader in = new InputStreamReader(c.s.getInputStream(), StandardCharsets.UTF_8)) {
            for (int n; (n = in.read(cb)) > 0; ) {
                buf.append(cb, 0, n);
                for (String f; (f = nextFrame(buf)) != null; ) {
                    try { handle(c, f); } catch (RuntimeException e) { log("error handling " + f + ": " + e); }
                }
            }
        } catch (IOException ignored) {
        } finally { c.close(); conns.remove(c); if (ctrl == c) ctrl = null; log("control client gone"); }
    }

    // ================= framing =================

    /**
     * Cuts the next complete frame off buf, or returns null if more input is needed. The declared
     * length is the whole frame's, header included.
     */
    static String nextFrame(StringBuilder b) {
        while (true) {
            int h = b.indexOf("#");
            if (h < 0) { b.setLength(0); return null; }
            b.delete(0, h);
            int h2 = b.indexOf("#", 1);
            if (h2 < 0) return null;
            int len;
            try { len = Integer.parseInt(b.substring(1, h2)); } catch (NumberFormatException e) { b.deleteCharAt(0); continue; }
            if (len <= h2 + 1) { b.deleteCharAt(0); continue; }
            if (b.length() < len) return null;
            String f = b.substring(0, len);
            b.delete(0, len);
            return f;
        }
    }

    /** Builds "#len#seq#op#f1#...#" with len = exact String length of the whole frame. */
    static String frame(String seq, String op, Object... fields) {
        StringBuilder rest = new StringBuilder("#").append(field(seq)).append('#').append(op).append('#');
        for (Object f : fields) rest.append(field(String.valueOf(f))).append('#');
        int n = rest.length() + 2;
        for (int m; (m = rest.length() + 1 + String.valueOf(n).length()) != n; ) n = m;
        return "#" + n + rest;
    }

    /** A wire field: printable ASCII only, no '#', never empty. */
    static String field(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) sb.append(ch == '#' ? ' ' : ch < 32 || ch > 126 ? '?' : ch);
        return sb.length() == 0 ? "-" : sb.toString();
    }

    /** A sub-field inside a '/'-separated payload (225/226): also no '/'. */
    static String sub(String s) { return field(s).replace('/', '|'); }

    // ================= request handling =================

    private void handle(Conn c, String f) {
        String[] p = f.split("#", -1); // "", len, seq, op, fields..., ""
        if (p.length < 4) return;
        String seq = p[2], op = p[3];
        List<String> a = new ArrayList<>(Arrays.asList(p).subList(4, p.length));
        if (!a.isEmpty() && a.get(a.size() - 1).isEmpty()) a.remove(a.size() - 1);
        String payload = f.substring(f.indexOf('#', f.indexOf('#', 1) + 1)); // from the '#' before op
        log("RX " + f);
        synchronized (received) { received.add(payload); receivedFrames.add(f); received.notifyAll(); }
        String u = a.isEmpty() ? "0" : a.get(0);
        switch (op) {
            case "91" -> { if (answerPings) c.send(frame("0.0", "92")); }
            case "19" -> login(c, a);
            case "26" -> contacts.forEach(k -> c.send(frame("0.0", "226", k.dbID + "/" + k.id + "/" + sub(k.name) + "/" + k.parent + "/" + k.type)));
            case "24" -> sms(c, seq, a);
            case "25" -> textList(c, a);
            case "27" -> recordingList(c, a);
            case "28" -> playRecording(c, u, a.size() > 1 ? a.get(1) : "0");
            case "30" -> radio(c, a);
            default -> { }
        }
    }

    private void login(Conn c, List<String> a) {
        String[] ipId = a.isEmpty() ? new String[0] : a.get(0).split("&");
        if (ipId.length > 1) radioId = (int) num(ipId[1], radioId);
        String name = a.size() > 1 ? a.get(1) : "", hash = a.size() > 2 ? a.get(2) : "";
        User user = users.stream().filter(x -> x.name.equals(name)).findFirst().orElse(null);
        int result = user == null || !md5(user.password).equalsIgnoreCase(hash) ? 0 : user.elsewhere ? 2 : 1;
        c.send(frame("0.0", "219", firmware, result, result == 0 ? 0 : user.id));
    }

    private void sms(Conn c, String seq, List<String> a) {
        if (!smsAck) return;
        long to = a.size() > 1 ? num(a.get(1), 0) : 0;
        String text = a.size() > 2 ? String.join(" ", a.subList(2, a.size())) : "";
        Msg m = new Msg(nextDbId.getAndIncrement(), to, System.currentTimeMillis() / 1000, 1, 1, text);
        texts.add(m);
        int tm = nextTmSeq.getAndIncrement();
        c.send(frame(seq, "224", m.dbID, 1, tm));
        exec.schedule(() -> { m.status = 2; Conn t = c.s.isClosed() && ctrl != null ? ctrl : c; t.send(frame(seq, "224", m.dbID, 2, tm)); },
                DELIVERY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void textList(Conn c, List<String> a) {
        String u = a.isEmpty() ? "0" : String.valueOf(num(a.get(0), 0));
        List<Msg> list = new ArrayList<>(texts);
        list.sort(Comparator.comparingLong((Msg m) -> m.time).reversed());
        if (a.size() >= 4) { // form B: U#radioID#offset#limit
            long rid = num(a.get(1), -1);
            list.removeIf(m -> m.radioID != rid);
            list = page(list, (int) num(a.get(2), 0), (int) num(a.get(3), 20));
        } else { // form A: U#sinceTimeGMT (0 = all)
            long since = a.size() > 1 ? num(a.get(1), 0) : 0;
            list.removeIf(m -> m.time <= since);
        }
        for (Msg m : list)
            c.send(frame("0.0", "225", m.dbID + "/" + u + "/" + m.radioID + "/" + sub(m.text) + "/" + m.time + "/" + m.outgoing + "/" + m.status));
    }

    private void recordingList(Conn c, List<String> a) {
        String u = a.isEmpty() ? "0" : String.valueOf(num(a.get(0), 0));
        List<Rec> list = new ArrayList<>(recordings);
        list.sort(Comparator.comparingLong(Rec::time).reversed());
        if (a.size() >= 3) list = page(list, (int) num(a.get(1), 0), (int) num(a.get(2), 20)); // U#offset#limit
        else { long since = a.size() > 1 ? num(a.get(1), 0) : 0; list.removeIf(r -> r.time <= since); } // U#sinceTimeGMT
        for (Rec r : list)
            c.send(frame("0.0", "227", r.dbID + "/" + u + "/" + r.radioID + "/" + r.initRadioID + "/" + r.callType + "/"
                    + r.outgoing + "/" + r.time + "/" + r.secs));
    }

    private static <T> List<T> page(List<T> l, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, l.size()));
        return new ArrayList<>(l.subList(from, Math.min(l.size(), from + Math.max(0, limit))));
    }

    private void playRecording(Conn c, String u, String dbIdStr) {
        long dbId = num(dbIdStr, 0);
        Rec r = recordings.stream().filter(x -> x.dbID == dbId).findFirst().orElse(null);
        String uu = String.valueOf(num(u, 0));
        if (r == null || r.secs == 0) { c.send(frame("0.0", "228", uu, dbId, 0, 0)); return; } // unknown, or no audio
        int bytes = r.secs * BYTES_PER_SEC;
        c.send(frame("0.0", "228", uu, r.dbID, 1, bytes));
        exec.execute(() -> streamTone(bytes, 440 + 110 * (r.dbID % 4)));
    }

    private void radio(Conn c, List<String> a) {
        if (a.isEmpty()) return;
        int sub = (int) num(a.get(0), 0);
        String gw = radioId + "/" + radioId;
        switch (sub) {
            case 99 -> c.send(frame("0.0", "50", "199", mode.equals("trbo")
                    ? "4&2&0&" + channel + "&" + (a.size() > 1 ? num(a.get(1), 0) : 0) : gw + "&1"));
            case 104 -> { // gw#rgw#zone#ch#U ; 0/0 = query
                long g = a.size() > 1 ? num(a.get(1), 0) : 0, z = a.size() > 3 ? num(a.get(3), 0) : 0, ch = a.size() > 4 ? num(a.get(4), 0) : 0;
                if (g > 0) radioId = (int) g;
                if (z != 0 || ch != 0) { zone = (int) z; channel = (int) ch; }
                c.send(frame("0.0", "50", "204", radioId + "/" + radioId + "&" + zone + "/" + channel));
            }
            case 130 -> c.send(frame("0.0", "50", "230", (a.size() > 1 ? num(a.get(1), 1) : 1) + "/0"));
            case 101, 102, 103, 111, 112, 113 -> {
                lastPttOp = sub;
                if (pttSilent) return;
                String target = a.size() > 1 ? a.get(1) : "0";
                long id = num(target.substring(target.lastIndexOf('.') + 1), 0);
                int type = switch (sub % 10) { case 1 -> 3; case 2 -> 1; default -> 2; };
                String u = String.valueOf(a.size() > 2 ? num(a.get(2), 0) : 0);
                String base = gw + "/" + radioId + "&%d&" + type + "&" + id + "&" + u;
                if (sub < 110) c.send(frame("0.0", "50", "126", String.format(base, 2)));
                else {
                    c.send(frame("0.0", "50", "126", String.format(base, 3)));
                    exec.schedule(() -> c.send(frame("0.0", "50", "126", String.format(base, 4))), STATUS_GAP_MS, TimeUnit.MILLISECONDS);
                }
            }
            default -> { } // 98 reset, 160 dekey, 161 call type: recorded only
        }
    }

    // ================= server-initiated =================

    /** Pushes an incoming text (132) to the most recent control client and stores it. Returns its dbID, or -1 if no client. */
    public int sendIncomingText(long radioID, String text) {
        long now = System.currentTimeMillis() / 1000;
        Msg m = new Msg(nextDbId.getAndIncrement(), radioID, now, 0, 2, text);
        texts.add(m);
        Conn c = ctrl;
        return c != null && c.send(frame(radioID + "." + now, "132", m.dbID, radioID, text)) ? m.dbID : -1;
    }

    /**
     * Simulates a call from the air: 126 status 1 (TRBO: then status 2), a tone of the given length
     * on the audio port at real-time pace, then 126 status 4. Runs in the background.
     */
    public Future<?> sendIncomingCall(long callerImei, int callType, long groupId, int seconds) {
        if (!running) throw new IllegalStateException("gateway not started");
        return exec.submit(() -> {
            String base = radioId + "/" + radioId + "/" + callerImei + "&%d&" + callType + "&" + groupId + "&0";
            push(frame("0.0", "50", "126", String.format(base, 1)));
            if (mode.equals("trbo")) { sleep(STATUS_GAP_MS); push(frame("0.0", "50", "126", String.format(base, 2))); }
            sleep(STATUS_GAP_MS);
            streamTone(Math.max(0, seconds) * BYTES_PER_SEC, 660);
            sleep(STATUS_GAP_MS);
            push(frame("0.0", "50", "126", String.format(base, 4)));
        });
    }

    private void push(String frame) { Conn c = ctrl; if (c != null) c.send(frame); else log("no control client for " + frame); }

    /** Writes totalBytes of a sine tone (8000 Hz, 16-bit LE stereo) to the current audio client, 100 ms chunks, real-time pace. */
    private void streamTone(int totalBytes, double hz) {
        long start = System.nanoTime();
        int done = 0;
        double phase = 0, step = 2 * Math.PI * hz / 8000;
        byte[] b = new byte[BYTES_PER_SEC / 10];
        while (done < totalBytes && running) {
            int n = Math.min(b.length, totalBytes - done) & ~3;
            if (n == 0) break;
            for (int i = 0; i < n; i += 4, phase += step) {
                short v = (short) (Math.sin(phase) * 8000);
                b[i] = b[i + 2] = (byte) v; b[i + 1] = b[i + 3] = (byte) (v >> 8);
            }
            Conn a = audio;
            if (a != null && a.write(b, n)) audioBytesSent.addAndGet(n);
            done += n;
            long wait = start + done * 1_000_000_000L / BYTES_PER_SEC - System.nanoTime();
            if (wait > 0 && !sleep(wait / 1_000_000)) return;
        }
    }

    // ================= accessors for tests =================

    /** Every request received so far, as the op payload the app passed to Write, e.g. "#19#192.168.10.40&100#admin#<md5>#1700000000#". */
    public List<String> received() { synchronized (received) { return List.copyOf(received); } }
    /** Every request received so far, as the full raw frame ("#len#seq#op#...#"). */
    public List<String> receivedFrames() { synchronized (received) { return List.copyOf(receivedFrames); } }
    /** Every frame sent to the app on the control channel so far. */
    public List<String> sent() { synchronized (sent) { return List.copyOf(sent); } }

    /**
     * Waits for the oldest received request whose payload starts with prefix (e.g. "#30#103#") that
     * no earlier awaitRequest call returned; returns it, or null on timeout.
     */
    public String awaitRequest(String prefix, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (int i = 0; i < received.size(); i++)
                    if (!claimed.contains(i) && received.get(i).startsWith(prefix)) { claimed.add(i); return received.get(i); }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    /** Forgets all received/sent records (e.g. between test phases). */
    public void clearRecords() {
        synchronized (received) { received.clear(); receivedFrames.clear(); claimed.clear(); }
        synchronized (sent) { sent.clear(); }
    }

    /** Bytes of mic PCM received on the audio port (all connections, discarded). */
    public long micBytesReceived() { return micBytes.get(); }
    /** Bytes of tone PCM written to the app (recording playback and incoming calls). */
    public long audioBytesSent() { return audioBytesSent.get(); }
    /** Last PTT sub-op received: 101/102/103 = keyed, 111/112/113 = released, 0 = none yet. */
    public int lastPttOp() { return lastPttOp; }
    public boolean pttKeyed() { int p = lastPttOp; return p >= 101 && p <= 103; }
    /** Current zone and channel (TETRA: channel = talk group), as changed by #30#104#. */
    public int[] currentZoneChannel() { return new int[] { zone, channel }; }
    public boolean hasControlClient() { return ctrl != null; }
    public boolean hasAudioClient() { return audio != null; }
    public int controlPort() { return ctrlServer != null ? ctrlServer.getLocalPort() : ctrlPort; }
    public int audioPort() { return audioServer != null ? audioServer.getLocalPort() : audioPort; }
    public DispatchGateway verbose(boolean v) { verbose = v; return this; }
    /** Whether pings (91) get their pong (92); off, the gateway looks hung to the app's keep-alive. */
    public DispatchGateway answerPings(boolean on) { answerPings = on; return this; }

    // ================= helpers =================

    private static long num(String s, long dflt) { try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return dflt; } }

    private static boolean sleep(long ms) {
        try { Thread.sleep(Math.max(0, ms)); return true; } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private void log(String s) { if (verbose) System.out.println("[gateway] " + s); }

    /** Usage: DispatchGateway [dataFile]. Console: text <radioID> <words...> | call <radioID> <type> <group> <seconds> | quit */
    public static void main(String[] args) throws Exception {
        DispatchGateway g = new DispatchGateway(Path.of(args.length > 0 ? args[0] : "stubs/dispatchgateway/gateway-data.txt")).verbose(true);
        g.start();
        Runtime.getRuntime().addShutdownHook(new Thread(g::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                if (w[0].equals("quit")) break;
                else if (w[0].equals("text") && w.length >= 3)
                    System.out.println("sent dbID " + g.sendIncomingText(Long.parseLong(w[1]), line.trim().split("\\s+", 3)[2]));
                else if (w[0].equals("call") && w.length == 5)
                    g.sendIncomingCall(Long.parseLong(w[1]), Integer.parseInt(w[2]), Long.parseLong(w[3]), Integer.parseInt(w[4]));
                else if (!w[0].isEmpty())
                    System.out.println("commands: text <radioID> <words...> | call <radioID> <type 1|2|3> <group> <seconds> | quit");
            } catch (NumberFormatException e) { System.out.println("bad number: " + e.getMessage()); }
        }
        g.stop();
    }
}
