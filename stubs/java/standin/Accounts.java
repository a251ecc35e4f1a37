package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the IM hub's account store, which can't be had here: the users, their devices,
 * what is shared with whom and who are buddies, kept in a plain data file (format in HEADER).
 * HubServer calls it under its own lock.
 */
final class Accounts {
	static final int DISABLED = 0x20000, PRIVATE = 0x40000;	// IMUser.DEVICE_DISABLED, DEVICE_PRIVATE

	static final String HEADER =
		"# Accounts of the stand-in IM hub (stubs/java/standin/HubServer.java), which stands in for the\n"
		+ "# real hub that can't be had here. One record a line, fields split by '|', the display name last:\n"
		+ "#   user|NAME|PASSWORD|DISPLAY NAME\n"
		+ "#   device|DEV-ID|OWNER|PASSWORD|HARDWARE-ID|FLAGS|DISPLAY NAME   (FLAGS: 0, +131072 disabled, +262144 private)\n"
		+ "#   share|DEV-ID|USER   (the device is shared with USER)\n"
		+ "#   buddy|USER|USER     (each is in the other's buddy list)\n";

	static final class User {
		final String name, pwd, disp;
		User(String name, String pwd, String disp) { this.name = name; this.pwd = pwd; this.disp = disp; }
	}

	static final class Device {
		final String id, owner, pwd, hw, disp;
		int flags;
		final Set<String> sharedWith = new LinkedHashSet<String>();
		Device(String id, String owner, String pwd, String hw, int flags, String disp) {
			this.id = id; this.owner = owner; this.pwd = pwd; this.hw = hw; this.flags = flags; this.disp = disp;
		}
	}

	private final Path file;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final List<String[]> buddyPairs = new ArrayList<String[]>();

	/** Reads the file, or makes it with only the header when it does not exist. */
	Accounts(Path file) throws IOException {
		this.file = file;
		if (!Files.exists(file)) {
			Files.write(file, HEADER.getBytes(StandardCharsets.UTF_8));
			return;
		}
		int n = 0;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			n++;
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", line.startsWith("device|") ? 7 : 4);
			if (f[0].equals("user") && f.length == 4) {
				users.put(f[1], new User(f[1], f[2], f[3]));
			} else if (f[0].equals("device") && f.length == 7) {
				devices.put(f[1], new Device(f[1], f[2], f[3], f[4], Integer.parseInt(f[5].trim()), f[6]));
			} else if (f[0].equals("share") && f.length == 3 && devices.containsKey(f[1])) {
				devices.get(f[1]).sharedWith.add(f[2]);
			} else if (f[0].equals("buddy") && f.length == 3) {
				buddyPairs.add(new String[] {f[1], f[2]});
			} else {
				throw new IOException(file + ":" + n + ": not a record: " + line);
			}
		}
	}

	/**
	 * Registers a user by appending a line to the file. False when the name is taken; names and
	 * passwords may not hold '|' or line breaks, and names no ',' or spaces either.
	 */
	boolean addAccount(String name, String pwd, String disp) throws IOException {
		if (!idOk(name) || pwd == null || pwd.isEmpty() || pwd.matches("(?s).*[|\n\r].*") || users.containsKey(name))
			return false;
		disp = (disp == null || disp.trim().isEmpty()) ? name : disp.replaceAll("[\r\n]", " ");
		users.put(name, new User(name, pwd, disp));
		Files.write(file, ("user|" + name + "|" + pwd + "|" + disp + "\n").getBytes(StandardCharsets.UTF_8),
			StandardOpenOption.APPEND);
		return true;
	}

	/** Adds a device of an existing user; false when the id is taken or not usable. */
	boolean addDevice(String id, String owner, String pwd, String hw, String disp) throws IOException {
		if (!idOk(id) || users.containsKey(id) || devices.containsKey(id) || !users.containsKey(owner)) return false;
		hw = (hw == null || !idOk(hw)) ? "-" : hw;
		disp = (disp == null || disp.trim().isEmpty()) ? id : disp.replaceAll("[\r\n]", " ");
		devices.put(id, new Device(id, owner, pwd, hw, 0, disp));
		save();
		return true;
	}

	void setFlag(Device d, int flag, boolean on) throws IOException {
		d.flags = on ? (d.flags | flag) : (d.flags & ~flag);
		save();
	}

	void share(Device d, String user, boolean on) throws IOException {
		if (on ? d.sharedWith.add(user) : d.sharedWith.remove(user)) save();
	}

	/** The explicit buddies, the owners of devices shared with the user and those the user shares with. */
	Set<String> buddiesOf(String user) {
		Set<String> b = new LinkedHashSet<String>();
		for (String[] p : buddyPairs) {
			if (p[0].equals(user)) b.add(p[1]);
			if (p[1].equals(user)) b.add(p[0]);
		}
		for (Device d : devices.values()) {
			if (d.sharedWith.contains(user)) b.add(d.owner);
			if (d.owner.equals(user)) b.addAll(d.sharedWith);
		}
		b.remove(user);
		b.retainAll(users.keySet());
		return b;
	}

	private static boolean idOk(String s) {
		return s != null && !s.isEmpty() && !s.matches("(?s).*[|,\\s].*");
	}

	/** Rewrites the whole file, header first, through a temporary file. */
	private void save() throws IOException {
		StringBuilder sb = new StringBuilder(HEADER);
		for (User u : users.values()) sb.append("user|").append(u.name).append('|').append(u.pwd).append('|').append(u.disp).append('\n');
		for (Device d : devices.values()) sb.append("device|").append(d.id).append('|').append(d.owner).append('|').append(d.pwd)
			.append('|').append(d.hw).append('|').append(d.flags).append('|').append(d.disp).append('\n');
		for (Device d : devices.values()) for (String u : d.sharedWith) sb.append("share|").append(d.id).append('|').append(u).append('\n');
		for (String[] p : buddyPairs) sb.append("buddy|").append(p[0]).append('|').append(p[1]).append('\n');
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.write(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
	}
}
