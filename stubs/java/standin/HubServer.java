package standin;

import com.renriza.im.AESEncryption;
import com.sysalor.cxs.util.CXSRandom;
import com.sysalor.cxs.util.CxnetParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the IM hub server that can't be had here, written from what the client code
 * (com.sysalor.cxs.net.CXSConnection, com.renriza.im.ConnectionManager, ContactManager,
 * CommandHandler) sends and expects. It listens on 127.0.0.1 only: IM (default 4104), audio
 * (4105) and video (4106), plain TCP carrying Cxnet packets (com.sysalor.cxs.util.CxnetParser),
 * and the same over TLS 1000 ports higher (5104, where the app signs in, 5105, 5106), with the
 * certificate that the build makes (target/standin.p12).
 * Accounts come from a data file (see Accounts).
 *
 * Media: a user's require-video-send / require-audio-send to an online device is relayed to it,
 * and then the hub hands both sides a meeting id (MID): action 438 ("videomid", CXSConnection
 * turns it into "videomid|system(-1)|MID|VIEWER|REQUEST|") or 436 ("chatmid", same fields), to
 * the device first, then to the user. A device has one video and one audio MID for as long as
 * it is signed in, so its viewers share them. Each side joins the MID on the video (4106, action
 * 508) or audio (4105, action 509) port; only those named in its pushes may join. A frame (413
 * on the video port, 414 on the audio port) is queued unchanged to the other member(s) of the
 * sender's MID (a member whose queue is full misses it, so a reader that stalls holds no one up).
 * A phone's own camera (ContactManager.ANDROID_MAC in its id) asks its user first: the viewer's
 * video MID waits for the phone's "accept-video-receive" (a "deny-video-receive" drops it).
 * Users' sign-ins and sign-outs are pushed to their online devices as "status|USER|N|" (N with
 * bit 2 when online), and a device gets those of its online users when it signs in.
 *
 * Run: ./run standin.HubServer [datafile [imPort audioPort videoPort]]; it also starts the stand-in registration and push servers (WebServer).
 * (datafile defaults to stubs/accounts.txt; a missing one is made with only its header).
 */
public final class HubServer implements Closeable {
	public static final int IM_PORT = 4104, AUDIO_PORT = 4105, VIDEO_PORT = 4106, TLS_OFFSET = 1000;
	private static final String KEY_STORE = "target/standin.p12";

	// IMUser type bits
	private static final int OFFLINE = 0x01, ONLINE = 0x02, VIDEO = 0x2000;
	// Cxnet action ids
	private static final int NAK = 1, ACK = 257, BIN = 410, CMD = 411, CMD_NETTEST = 513, LOGOUT = 408,
		UPDATE = 503, VIDEO_JOIN = 508, AUDIO_JOIN = 509, LOGIN = 519, VIDEO_FRAME = 413, AUDIO_FRAME = 414,
		CHAT_MID = 436, VIDEO_MID = 438;
	// CXSError codes
	private static final int NOSERVICE = 406, INVALID_CLIENT = 217, WRNGHUB = 219, MISSPROPDATA = 305,
		INVLDNMPWD = 502, INVLDDEVICE = 530, NOJOINPERMIT = 315, INVLDMID = 501;
	private static final int IDLE_TIMEOUT_MS = 120000;	// the client sends a keep-alive every 35 s
	/** The MAC in the id of a phone's own camera (ContactManager.ANDROID_MAC). */
	private static final String PHONE_MAC = "50-50-50-50-50-50";

	private final Accounts accounts;
	private final int[] ports;
	private final ServerSocket[] listeners = new ServerSocket[6];	// IM, audio, video; then the same over TLS
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-hub");
		t.setDaemon(true);
		return t;
	});
	private final SecureRandom random = new SecureRandom();
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	/** Signed-in IM sessions; changed and read under the lock of this. */
	private final List<Conn> sessions = new ArrayList<Conn>();
	/**
	 * Media sessions: "video:MID" or "audio:MID" to the sockets held in it by session name. A
	 * 413/414 frame is queued to the other member(s) of the sender's entry.
	 */
	private final Map<String, Map<String, Conn>> media = new ConcurrentHashMap<String, Map<String, Conn>>();
	/** "video:MID" / "audio:MID" to the names that may join it (the device and its viewers). */
	private final Map<String, Set<String>> mediaMembers = new ConcurrentHashMap<String, Set<String>>();
	/** "video:DEVID" / "audio:DEVID" to the device's "video:MID" / "audio:MID" (kept while it is signed in). */
	private final Map<String, String> deviceMid = new ConcurrentHashMap<String, String>();
	private final AtomicLong nextMid = new AtomicLong(100000 + new SecureRandom().nextInt(800000));
	/** "PHONE-DEVID|VIEWER" to the viewer's MID push, held until the phone's user accepts (see command). */
	private final Map<String, CxnetParser> heldMids = new ConcurrentHashMap<String, CxnetParser>();
	private volatile boolean closed;

	/** One connection: an IM session once signed in (name set), or a media socket. */
	private final class Conn {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		String name;			// user name, or device id for a device's session
		Accounts.Device device;	// set for a device's session
		String sid;				// session id the client sends back in the from field
		String mediaKey;
		boolean replaced;		// a newer session of the same name took over

		Conn(Socket s) throws IOException {
			socket = s;
			in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		}

		void send(CxnetParser p) {
			try {
				synchronized (out) { p.Write(out); }
			} catch (Exception e) {
				close();
			}
		}

		void close() {
			try { socket.close(); } catch (IOException e) { }
		}

		/** Relayed media frames, written by a task of their own; a frame that finds the queue full is dropped. */
		private final ArrayBlockingQueue<CxnetParser> frames = new ArrayBlockingQueue<CxnetParser>(32);
		private boolean writing;

		void queue(CxnetParser p) {
			if (!frames.offer(p)) return;
			synchronized (frames) {
				if (writing) return;
				writing = true;
			}
			pool.execute(() -> {
				try {
					while (!socket.isClosed()) {
						CxnetParser f = frames.poll(1, TimeUnit.SECONDS);
						if (f != null) {
							send(f);
							continue;
						}
						synchronized (frames) {
							if (frames.isEmpty()) {
								writing = false;
								return;
							}
						}
					}
				} catch (InterruptedException e) {
					// the hub is closing
				}
				synchronized (frames) { writing = false; }
			});
		}
	}

	public HubServer(Path dataFile) throws IOException {
		this(dataFile, IM_PORT, AUDIO_PORT, VIDEO_PORT);
	}

	/** A port of 0 takes any free one; the sign-in reply tells the client the media ports. */
	public HubServer(Path dataFile, int imPort, int audioPort, int videoPort) throws IOException {
		accounts = new Accounts(dataFile);
		ports = new int[] {imPort, audioPort, videoPort, tlsPort(imPort), tlsPort(audioPort), tlsPort(videoPort)};
	}

	private static int tlsPort(int port) {
		return port == 0 ? 0 : port + TLS_OFFSET;
	}

	public synchronized HubServer start() throws Exception {
		try {
			SSLContext tls = WebServer.tls(KEY_STORE);
			for (int i = 0; i < 6; i++) {
				listeners[i] = i < 3 ? new ServerSocket() : tls.getServerSocketFactory().createServerSocket();
				listeners[i].setReuseAddress(true);
				listeners[i].bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), ports[i]));
				ports[i] = listeners[i].getLocalPort();
				final int kind = i % 3;
				final ServerSocket ss = listeners[i];
				pool.execute(() -> accept(ss, kind));
			}
		} catch (Exception e) {
			close();
			throw e;
		}
		return this;
	}

	/** Registers a new user in the data file (appending a line); false if the name is taken or unusable. */
	public synchronized boolean addAccount(String name, String pwd, String dispName) throws IOException {
		return accounts.addAccount(name, pwd, dispName);
	}

	/** Whether the signed-in session of this name came over TLS. */
	public synchronized boolean overTls(String name) {
		for (Conn c : sessions) if (c.name.equals(name)) return c.socket instanceof SSLSocket;
		return false;
	}

	/** Closes the listeners and every connection and waits for the server's threads to end. */
	@Override
	public void close() {
		closed = true;
		for (ServerSocket ss : listeners) {
			try { if (ss != null) ss.close(); } catch (IOException e) { }
		}
		for (Conn c : conns) c.close();
		pool.shutdownNow();
		try {
			pool.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void accept(ServerSocket ss, int kind) {
		while (!closed) {
			try {
				Socket s = ss.accept();
				s.setSoTimeout(IDLE_TIMEOUT_MS);
				Conn c = new Conn(s);
				conns.add(c);
				if (closed) c.close();
				pool.execute(() -> serve(c, kind));
			} catch (Exception e) {
				if (closed || ss.isClosed()) return;
			}
		}
	}

	private void serve(Conn c, int kind) {
		try {
			while (!closed) {
				CxnetParser p = new CxnetParser();
				p.Read(c.in);
				int action = p.getActionID();
				if (action == LOGOUT) break;
				if (kind == 0 ? !im(c, p, action) : !media(c, p, action, kind == 2)) break;
			}
		} catch (Exception e) {
			// closed, timed out, or not a Cxnet stream
		} finally {
			conns.remove(c);
			leaveMedia(c);
			synchronized (this) {
				if (sessions.remove(c)) dropped(c);
			}
			c.close();
		}
	}

	// ---- IM port ----

	/** Handles one IM packet; false ends the connection. Keep-alives (526) and unknown actions are taken silently. */
	private synchronized boolean im(Conn c, CxnetParser p, int action) throws Exception {
		if (c.name == null) return action != LOGIN || login(c, p);
		if (action == CMD || action == CMD_NETTEST) {
			command(c, p);
		} else if (action == BIN) {
			Properties o = p.getPropOptions();
			String dst = o == null ? null : o.getProperty("CX_DSTID");
			if (dst != null && p.getDl() > 0) {
				CxnetParser b = packet(BIN, null);
				b.setData(Arrays.copyOf(p.getData(), p.getDl()));
				relay(c, dst, b);
			}
		} else if (action == UPDATE) {
			c.send(nak(NOSERVICE));
		}
		return true;
	}

	private boolean login(Conn c, CxnetParser p) throws Exception {
		Properties data = p.getPropData();
		if (data == null) {
			c.send(nak(MISSPROPDATA));
			return false;
		}
		String uname = null, pwd = null;
		try {
			Cipher ci = Cipher.getInstance("AES/ECB/PKCS5Padding");
			ci.init(Cipher.DECRYPT_MODE, AESEncryption.getKey());
			String text = new String(ci.doFinal(Base64.getDecoder().decode(data.getProperty("JABBA", ""))), StandardCharsets.UTF_8);
			for (String line : text.split("\n")) {
				if (line.startsWith("CX_UNAME=")) uname = line.substring(9);
				if (line.startsWith("CX_PASSWD=")) pwd = line.substring(10);
			}
		} catch (Exception e) {
			// unreadable: refused below
		}
		String devId = data.getProperty("dev-id");
		Accounts.Device dev = devId == null ? null : accounts.devices.get(devId);
		Accounts.User user = accounts.users.get(uname);
		int err = 0;
		if (devId != null && dev == null) {
			err = INVLDDEVICE;
		} else if (dev != null ? !(dev.pwd.equals(pwd) && (dev.owner.equals(uname) || dev.id.equals(uname)))
				: (user == null || !user.pwd.equals(pwd))) {
			err = INVLDNMPWD;
		}
		if (err != 0) {
			c.send(nak(err));
			return false;
		}

		c.name = dev != null ? dev.id : user.name;
		c.device = dev;
		byte[] sid = new byte[16];
		random.nextBytes(sid);
		c.sid = CXSRandom.bytes2String(sid);
		for (Conn o : new ArrayList<Conn>(sessions)) {	// one session per name: the older one is told and closed
			if (o != c && c.name.equals(o.name)) {
				o.replaced = true;
				o.send(push("kick-out|system|Signed in from another place.|"));
				o.close();
			}
		}

		Properties reply = new Properties();
		reply.setProperty("self-list", dev != null ? selfLine(dev) : selfList(c.name));
		reply.setProperty("buddy-list", dev != null ? "" : buddyList(c.name));
		reply.setProperty("msg-list", "");
		reply.setProperty("audio-host", "socket,127.0.0.1," + ports[1] + "," + ports[4]);
		reply.setProperty("video-host", "socket,127.0.0.1," + ports[2] + "," + ports[5]);
		reply.setProperty("global-ip", c.socket.getInetAddress().getHostAddress());
		reply.setProperty("user-type", "0");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		reply.store(bout, null);
		CxnetParser r = packet(LOGIN, sid);
		r.setData(bout.toByteArray());
		c.send(r);	// the reply goes out before anything is pushed to this session
		sessions.add(c);

		if (dev != null) {
			pushStatus(dev);
			for (Conn u : sessions) {	// the device learns which of its users are online
				if (u.device == null && related(c, u)) c.send(push("status|" + u.name + "|" + ONLINE + "|"));
			}
		} else {
			pushUserStatus(c, ONLINE);
			StringBuilder sl = new StringBuilder();
			for (Accounts.Device d : accounts.devices.values()) {
				if (d.owner.equals(c.name) && !d.sharedWith.isEmpty())
					sl.append(sl.length() > 0 ? "\n" : "").append(d.id).append(',').append(String.join(",", d.sharedWith));
			}
			if (sl.length() > 0) c.send(push("share-list|system|" + sl + "|"));
		}
		return true;
	}

	/** A session ended: a device's owner and sharees get its new status. */
	private void dropped(Conn c) {
		if (c.device != null && !c.replaced) pushStatus(c.device);
		if (c.device == null && !c.replaced) pushUserStatus(c, OFFLINE);
		if (c.device != null) {	// its MIDs end with it
			for (String kind : new String[] {"video:", "audio:"}) {
				String key = deviceMid.remove(kind + c.name);
				if (key != null) mediaMembers.remove(key);
			}
		}
		for (Conn m : conns) {	// its media sockets go with it
			if (m != c && c.sid.equals(m.sid)) m.close();
		}
	}

	/**
	 * Action 411: "cmd|sender|...". The commands the client sends with no destination are the
	 * hub's; with CX_DSTID the text is pushed to the destination's sessions (set-share and
	 * unset-share are recorded first).
	 */
	private void command(Conn c, CxnetParser p) throws Exception {
		String text = p.getStgData();
		if (text == null) return;
		Properties o = p.getPropOptions();
		String dst = o == null ? null : o.getProperty("CX_DSTID");
		String[] f = text.split("\\|", -1);
		String cmd = f[0];
		Accounts.Device d = f.length > 2 ? accounts.devices.get(f[2]) : null;
		boolean owner = d != null && c.device == null && d.owner.equals(c.name);

		if (dst == null) {
			if (owner && (cmd.equals("device-enable") || cmd.equals("device-disable"))) {
				accounts.setFlag(d, Accounts.DISABLED, cmd.equals("device-disable"));
				pushStatus(d);
			} else if (owner && (cmd.equals("device-private-set") || cmd.equals("device-private-unset"))) {
				accounts.setFlag(d, Accounts.PRIVATE, cmd.equals("device-private-set"));
				pushStatus(d);
			} else if (cmd.equals("device-add") && f.length > 6 && c.device == null && f[1].equals(c.name)) {
				// device-add|owner|devId|mac|hardwareId|disp|desc| : the owner's password signs the device in
				accounts.addDevice(f[2], c.name, accounts.users.get(c.name).pwd, f[4], f[5]);
			}
			// vconn-mode, v-codec, start-/stop-video-send: reports only
			return;
		}
		if (owner && (cmd.equals("set-share") || cmd.equals("unset-share"))
				&& accounts.users.containsKey(dst) && !dst.equals(c.name)) {
			accounts.share(d, dst, cmd.equals("set-share"));
		}
		CxnetParser out = packet(CMD, null);
		out.setData(text);
		relay(c, dst, out);
		if (c.device != null && (cmd.equals("accept-video-receive") || cmd.equals("deny-video-receive"))) {
			CxnetParser held = heldMids.remove(c.name + "|" + dst);
			if (held != null && cmd.equals("accept-video-receive")) relay(c, dst, held);
		}

		boolean video = cmd.equals("require-video-send");
		if ((video || cmd.equals("require-audio-send")) && c.device == null) {
			for (Conn s : new ArrayList<Conn>(sessions)) {
				if (s.device != null && s.name.equals(dst) && related(c, s)) {
					// the request, then the MID to the device and to the viewer (see the header)
					String key = mediaSession(s.name, c.name, video);
					CxnetParser mid = packet(video ? VIDEO_MID : CHAT_MID, null);
					mid.setTo(Long.parseLong(key.substring(key.indexOf(':') + 1)));
					mid.setOptions(c.name);
					mid.setData(text);
					s.send(mid);
					if (video && s.name.contains(":" + PHONE_MAC + ":")) heldMids.put(s.name + "|" + c.name, mid);	// the phone asks first
					else c.send(mid);
					break;
				}
			}
		}
	}

	/** Writes the packet to every session named dst that may hear from c. */
	private void relay(Conn c, String dst, CxnetParser out) {
		for (Conn s : sessions) {
			if (s != c && s.name.equals(dst) && related(c, s)) s.send(out);
		}
	}

	/** A device talks with its owner, its sharees and its owner's other devices; users with their buddies. */
	private boolean related(Conn a, Conn b) {
		if (a.device != null && b.device != null) return a.device.owner.equals(b.device.owner);
		if (a.device != null || b.device != null) {
			Accounts.Device d = a.device != null ? a.device : b.device;
			String u = a.device != null ? b.name : a.name;
			return d.owner.equals(u) || d.sharedWith.contains(u);
		}
		return a.name.equals(b.name) || accounts.buddiesOf(a.name).contains(b.name);
	}

	private int status(Accounts.Device d) {
		for (Conn s : sessions) {
			if (s.device == d) return d.flags | ONLINE | VIDEO;
		}
		return d.flags | OFFLINE;
	}

	/** status|dev|n| to the owner's and the sharees' sessions, as CommandHandler reads it. */
	private void pushStatus(Accounts.Device d) {
		try {
			CxnetParser out = push("status|" + d.id + "|" + status(d) + "|");
			for (Conn s : new ArrayList<Conn>(sessions)) {
				if (s.device == null && (s.name.equals(d.owner) || d.sharedWith.contains(s.name))) s.send(out);
			}
		} catch (Exception e) {
			// a packet that can't be built is not sent
		}
	}

	/** status|USER|n| to the user's online devices (its own and those shared with it). */
	private void pushUserStatus(Conn user, int status) {
		try {
			CxnetParser out = push("status|" + user.name + "|" + status + "|");
			for (Conn s : sessions) {
				if (s.device != null && related(user, s)) s.send(out);
			}
		} catch (Exception e) {
			// a packet that can't be built is not sent
		}
	}

	/** parseMyDevList: devId,hiddengrp,status,(unused),hardwareId,display name */
	private String selfLine(Accounts.Device d) {
		return d.id + ",0," + status(d) + ",-," + d.hw + "," + name(d.disp);
	}

	private String selfList(String user) {
		StringBuilder sb = new StringBuilder();
		for (Accounts.Device d : accounts.devices.values()) {
			if (d.owner.equals(user)) sb.append(selfLine(d)).append('\n');
		}
		return sb.toString();
	}

	/** parseBuddyList: a group line, "<owner>,name,group,status,display name" per buddy, "devId,owner,status,display name" per shared device. */
	private String buddyList(String user) {
		StringBuilder sb = new StringBuilder("<group>,Buddies,1\n");
		for (String b : accounts.buddiesOf(user)) {
			boolean on = false;
			for (Conn s : sessions) on |= s.device == null && s.name.equals(b);
			sb.append("<owner>,").append(b).append(",Buddies,").append(on ? ONLINE : OFFLINE).append(',')
				.append(name(accounts.users.get(b).disp)).append('\n');
		}
		for (Accounts.Device d : accounts.devices.values()) {
			if (d.sharedWith.contains(user))
				sb.append(d.id).append(',').append(d.owner).append(',').append(status(d)).append(',').append(name(d.disp)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * A display name as the lists carry it: HTML entities for '&' and ',' (the client unescapes
	 * them), and UTF-8 bytes as ISO-8859-1 chars (the client turns them back).
	 */
	private static String name(String disp) {
		String s = disp.replace("&", "&amp;").replace(",", "&#44;").trim();
		return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
	}

	// ---- media ports ----

	/**
	 * Handles one packet on the audio or video port: 509/508 joins the session whose id is in the
	 * from field to the media session (meeting id) in the to field and is answered with an ACK.
	 */
	private boolean media(Conn c, CxnetParser p, int action, boolean video) throws Exception {
		if (action == AUDIO_JOIN || action == VIDEO_JOIN) {
			Conn im;
			synchronized (this) {
				im = null;
				for (Conn s : sessions) if (s.sid.equals(p.getStgFrom())) im = s;
			}
			if (action != (video ? VIDEO_JOIN : AUDIO_JOIN) || im == null) {
				c.send(nak(im == null ? INVALID_CLIENT : WRNGHUB));
				return false;
			}
			String key = (video ? "video:" : "audio:") + p.getLngTo();
			Set<String> members = mediaMembers.get(key);
			if (members == null || !members.contains(im.name)) {
				c.send(nak(members == null ? INVLDMID : NOJOINPERMIT));
				return false;
			}
			leaveMedia(c);
			c.name = im.name;
			c.sid = im.sid;
			c.mediaKey = key;
			media.computeIfAbsent(c.mediaKey, k -> new ConcurrentHashMap<String, Conn>()).put(c.name, c);
			c.send(packet(ACK, null));
		} else if (action == (video ? VIDEO_FRAME : AUDIO_FRAME) && c.mediaKey != null) {
			Map<String, Conn> m = media.get(c.mediaKey);
			if (m != null) {
				for (Conn o : m.values()) {
					if (o != c) o.queue(p);
				}
			}
		}
		// 526 keep-alives need nothing
		return true;
	}

	/** Takes a media socket out of its entry. */
	private void leaveMedia(Conn c) {
		String key = c.mediaKey;
		if (key == null) return;
		c.mediaKey = null;
		media.computeIfPresent(key, (k, m) -> { m.values().remove(c); return m.isEmpty() ? null : m; });
	}

	/** The device's MID of the kind, made if it has none, with the viewer added to those who may join it. */
	private String mediaSession(String device, String viewer, boolean video) {
		String kind = video ? "video:" : "audio:";
		String key = deviceMid.computeIfAbsent(kind + device, k -> kind + nextMid.incrementAndGet());
		Set<String> members = mediaMembers.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
		members.add(device);
		members.add(viewer);
		return key;
	}

	// ---- packets ----

	private static CxnetParser packet(int action, byte[] from) throws Exception {
		CxnetParser p = new CxnetParser();
		p.setName(65);
		p.setVersion(3);
		p.setServiceID(121);
		p.setCryptoID(0);
		p.setActionID(action);
		p.setFrom(from != null ? from : new byte[16]);
		p.setTo(0L);
		p.setOptions();
		p.setData();
		return p;
	}

	/** A command text as the client's refresh loop reads it. */
	private static CxnetParser push(String text) throws Exception {
		CxnetParser p = packet(CMD, null);
		p.setData(text);
		return p;
	}

	private static CxnetParser nak(int error) throws Exception {
		CxnetParser p = packet(NAK, null);
		p.setOptions(error);
		return p;
	}

	public static void main(String[] args) throws Exception {
		Path file = Paths.get(args.length > 0 ? args[0] : "stubs/accounts.txt");
		HubServer hub = args.length > 3
			? new HubServer(file, Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]))
			: new HubServer(file);
		hub.start();
		WebServer web = new WebServer(hub, KEY_STORE, WebServer.PORT).start();	// registration and push servers
		Runtime.getRuntime().addShutdownHook(new Thread(() -> { web.close(); hub.close(); }));
		System.out.println("stand-in hub on 127.0.0.1: IM " + hub.ports[0] + ", audio " + hub.ports[1]
			+ ", video " + hub.ports[2] + " (TLS " + hub.ports[3] + ", " + hub.ports[4] + ", " + hub.ports[5]
			+ "); accounts from " + file.toAbsolutePath());
		Thread.currentThread().join();
	}
}
