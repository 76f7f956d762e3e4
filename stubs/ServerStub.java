// The server's stand-in for tests and tries (not the real server): java stubs/ServerStub.java [port] [saveDir]
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public class ServerStub
{
	static final Object LOCK = new Object();
	static final Map<String, User> users = new LinkedHashMap<>();
	static final Random RND = new Random();
	static int dcPort;
	static Path saveDir;

	// f: users.txt values by key, plus "alias:UIN" and list entries "visible:UIN", "invisible:UIN", "ignore:UIN".
	static class User
	{
		String uin = "";
		Map<String, String> f = new HashMap<>();
		Map<String, Integer> roster = new LinkedHashMap<>();
		List<byte[]> offline = new ArrayList<>();
		Conn conn;
		boolean online;
		long status, login;
		int dcVersion, cookie;
		byte[] caps = {}, extIp = {};
		String get(String k) { return f.getOrDefault(k, ""); }
		int num(String k) { return get(k).isEmpty() ? 0 : Integer.decode(get(k)); }
		boolean on(String list, String x) { return f.containsKey(list + ":" + x); }
	}

	static class Conn
	{
		final Socket s;
		int seq;
		Conn(Socket s) { this.s = s; }
		synchronized void flap(int ch, byte[] p)
		{
			try { s.getOutputStream().write(new B().c(0x2A).c(ch).s(seq++).s(p.length).b(p).a()); } catch (IOException e) { close(); }
		}
		void snac(int fam, int sub, long req, byte[] d) { flap(2, new B().s(fam).s(sub).s(0).i(req).b(d).a()); }
		void close() { try { s.close(); } catch (IOException e) { } }
	}

	// Reader: u8, u16, u32 big-endian; le16, le32 little-endian.
	static class R
	{
		final byte[] d;
		int p;
		R(byte[] d) { this.d = d; }
		int u8() { return d[p++] & 255; }
		int u16() { return u8() << 8 | u8(); }
		long u32() { return (long) u16() << 16 | u16(); }
		int le16() { return u8() | u8() << 8; }
		long le32() { return le16() | (long) le16() << 16; }
		byte[] bytes(int n)
		{
			if (n > d.length - p) throw new IndexOutOfBoundsException("short packet");
			return Arrays.copyOfRange(d, p, p += n);
		}
		String uin() { return str(bytes(u8())); }
		byte[] str16() { return bytes(u16()); }
		Map<Integer, byte[]> tlvs()
		{
			Map<Integer, byte[]> m = new HashMap<>();
			while (d.length - p >= 4) m.put(u16(), bytes(u16()));
			return m;
		}
	}

	// Builder: c u8, s u16, i u32, w u16 LE, d u32 LE, uin uin8, str str16, z lestr.
	static class B
	{
		final ByteArrayOutputStream o = new ByteArrayOutputStream();
		B c(int v) { o.write(v); return this; }
		B s(int v) { return c(v >> 8).c(v); }
		B i(long v) { return s((int) (v >> 16)).s((int) v); }
		B w(int v) { return c(v).c(v >> 8); }
		B d(long v) { return w((int) v).w((int) (v >> 16)); }
		B b(byte[] v) { o.write(v, 0, v.length); return this; }
		B uin(String u) { return c(bytes(u).length).b(bytes(u)); }
		B str(byte[] v) { return s(v.length).b(v); }
		B z(String v) { return w(bytes(v).length + 1).b(bytes(v)).c(0); }
		B z(User x, String keys) { for (String k : keys.split(" ")) z(x.get(k)); return this; }
		B tlv(int t, byte[] v) { return s(t).str(v); }
		byte[] a() { return o.toByteArray(); }
	}

	static byte[] bytes(String s) { return s.getBytes(UTF_8); }
	static String str(byte[] b) { return b == null ? "" : new String(b, UTF_8); }
	static String q(String s) { return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"'; }
	static void out(String line) { System.out.println(line); System.out.flush(); }

	public static void main(String[] a) throws Exception
	{
		saveDir = Paths.get(a.length > 1 ? a[1] : System.getProperty("java.io.tmpdir") + "/stub-received");
		String src = System.getProperty("jdk.launcher.sourcefile"); // set when run as a source file
		load(src != null ? Paths.get(src).toAbsolutePath().resolveSibling("users.txt") : Paths.get("stubs/users.txt"));
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		ServerSocket main = new ServerSocket(a.length > 0 ? Integer.parseInt(a[0]) : 5190, 50, lo);
		ServerSocket dc = new ServerSocket(0, 50, lo);
		dcPort = dc.getLocalPort();
		new Thread(() -> accept(dc, true)).start();
		out("listening " + main.getLocalPort() + " dc " + dcPort);
		accept(main, false);
	}

	static void accept(ServerSocket ss, boolean dc)
	{
		try
		{
			while (true)
			{
				Socket s = ss.accept();
				new Thread(() -> { if (dc) direct(s); else client(s); }).start();
			}
		}
		catch (IOException e)
		{
		}
	}

	// users.txt lines: <uin> <key> <value>, see the file's head.
	static void load(Path p) throws IOException
	{
		for (String line : Files.readAllLines(p, UTF_8))
		{
			String[] w = line.trim().split("\\s+", 3), x = (w.length > 2 ? w[2] : "").split("\\s+", 3);
			if (w.length < 2 || w[0].startsWith("#")) continue;
			User u = users.computeIfAbsent(w[0], k -> new User());
			u.uin = w[0];
			if (w[1].equals("contact"))
			{
				u.roster.put(x[0], Integer.decode(x[1]));
				u.f.put("alias:" + x[0], x.length > 2 ? x[2] : x[0]);
			}
			else if (w[1].matches("visible|invisible|ignore"))
			{
				u.f.put(w[1] + ":" + x[0], "");
			}
			else
			{
				u.f.merge(w[1], w.length > 2 ? w[2] : "", (old, v) -> old + "\n" + v); // interests repeat
			}
		}
	}

	static void client(Socket s)
	{
		Conn c = new Conn(s);
		User u = null;
		try (s)
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (in.readUnsignedByte() == 0x2A)
			{
				int ch = in.readUnsignedByte(), seq = in.readUnsignedShort(), n = in.readUnsignedShort();
				byte[] p = new byte[n];
				in.readFully(p);
				if (u == null && ch == 1 && (u = login(c, p)) == null) return;
				else if (u != null && ch == 2) snac(c, u, new R(p));
				else if (u != null && ch == 5) out("keepalive " + u.uin);
				else if (ch == 4) return;
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (u != null) logout(c, u);
		}
	}

	static User login(Conn c, byte[] p)
	{
		R r = new R(p);
		r.u32();
		Map<Integer, byte[]> t = r.tlvs();
		String uin = str(t.get(1));
		synchronized (LOCK)
		{
			User u = users.get(uin);
			int err = u == null || !u.f.containsKey("password") ? 4 : u.get("password").equals(str(t.get(2))) ? 0 : 5;
			if (err != 0)
			{
				out("login " + uin + (err == 4 ? " unknown uin" : " wrong password"));
				c.flap(4, new B().tlv(8, new B().s(err).a()).a());
				return null;
			}
			if (u.conn != null) logout(u.conn, u); // a second login replaces the first
			u.conn = c;
			u.login = System.currentTimeMillis();
			u.status = 0;
			u.caps = new byte[0]; // capabilities belong to a session
			u.cookie = RND.nextInt();
			u.extIp = c.s.getInetAddress().getAddress(); // IPv4: the stub listens on 127.0.0.1
			// Success keeps this same connection, whereas the real login server closes it and
			// hands the client a cookie and another server's address to reconnect to.
			out("login " + uin + " ok");
			B b = new B().s(u.roster.size());
			for (String x : u.roster.keySet())
			{
				int fl = u.roster.get(x) | (u.on("visible", x) ? 4 : 0) | (u.on("invisible", x) ? 8 : 0);
				b.uin(x).str(bytes(u.get("alias:" + x))).c(fl | (u.on("ignore", x) ? 0x80 : 0));
			}
			// The roster is pushed right after login, unasked; the real server sends it only when
			// the client requests it.
			c.snac(0x13, 6, 0, b.a());
			for (byte[] m : u.offline) c.snac(4, 7, 0, m);
			u.offline.clear();
			return u;
		}
	}

	static void logout(Conn c, User u)
	{
		synchronized (LOCK)
		{
			if (u.conn != c) return;
			out("logout " + u.uin);
			c.close();
			u.conn = null;
			if (u.online)
			{
				u.online = false;
				broadcast(u);
			}
		}
	}

	// Does x see u online?
	static boolean visibleTo(User u, String x)
	{
		if (!u.online || (u.status & 0x100) != 0 || u.on("invisible", x)) return false;
		return switch (u.num("privacy"))
		{
			case 1 -> u.on("visible", x);
			case 3 -> (u.roster.getOrDefault(x, 1) & 1) == 0;
			case 4 -> false;
			default -> true;
		};
	}

	static byte[] presence(User u)
	{
		return new B().uin(u.uin).s(0).s(8).tlv(6, new B().i(u.status).a())
			.tlv(0x0C, new B().c(127).c(0).c(0).c(1).i(dcPort).c(4).s(u.dcVersion).i(u.cookie).a())
			.tlv(0x0A, u.extIp).tlv(0x0D, u.caps).tlv(5, new B().i(u.num("memberSince")).a())
			.tlv(0x0F, new B().i((System.currentTimeMillis() - u.login) / 1000).a())
			.tlv(4, new B().s(0).a()).tlv(0x1F, new B().s(u.num("infoFlags")).a()).a();
	}

	// Sends u's presence to every online watcher (a user with u in his roster).
	static void broadcast(User u)
	{
		for (User w : users.values())
		{
			if (!w.online || w.conn == null || !w.roster.containsKey(u.uin)) continue;
			if (visibleTo(u, w.uin)) w.conn.snac(3, 0x0B, 0, presence(u));
			else w.conn.snac(3, 0x0C, 0, new B().uin(u.uin).s(0).s(0).a());
		}
	}

	// Relays 4/sub to its target now, or keeps a 4/7 for the target's next login; drops it if ignored.
	static void deliver(User from, String to, int sub, byte[] m)
	{
		User x = users.get(to);
		if (x == null || x.on("ignore", from.uin)) return;
		if (x.conn != null) x.conn.snac(4, sub, 0, m);
		else if (sub == 7) x.offline.add(m);
	}

	static void snac(Conn c, User u, R r)
	{
		int fam = r.u16(), sub = r.u16(), flags = r.u16();
		long req = r.u32();
		synchronized (LOCK)
		{
			try
			{
				switch (fam << 16 | sub)
				{
					case 0x1001E -> status(c, u, r);
					case 0x20004 -> profile(u, r.tlvs());
					case 0x40002 -> out("params " + u.uin);
					case 0x40006 -> message(c, u, r, req);
					case 0x40014 -> typing(u, r);
					case 0x130008, 0x130009, 0x13000A -> item(c, u, r, sub, req);
					case 0x130018 -> request(u, r);
					case 0x150002 -> meta(c, u, new R(r.tlvs().get(1)), req);
					default -> out("unknown " + u.uin + " " + fam + "/" + sub);
				}
			}
			catch (RuntimeException e)
			{
				out("bad " + u.uin + " " + fam + "/" + sub + " " + e);
			}
		}
	}

	static void status(Conn c, User u, R r)
	{
		String line = null;
		while (r.d.length - r.p >= 4)
		{
			int t = r.u16(), n = r.u16();
			if (t == 0x1D) { // always last; its length is not reliable: read it field by field
				r.bytes(6);
				String desc = str(r.str16());
				r.bytes(4);
				String mood = str(r.str16());
				u.f.put("statusText", mood.isEmpty() ? "" : desc);
				u.f.put("mood", mood);
				line = "statustext " + u.uin + " " + q(desc) + " mood " + q(mood);
				break;
			}
			byte[] v = r.bytes(n);
			if (t == 6 && n == 4) u.status = new R(v).u32();
			if (t == 0x0C && n >= 11) u.dcVersion = (v[9] & 255) << 8 | v[10] & 255;
		}
		out(line != null ? line : "status " + u.uin + " 0x" + Long.toHexString(u.status));
		if (!u.online) { // the first status after login: the user comes online
			u.online = true;
			for (String x : u.roster.keySet())
			{
				User k = users.get(x);
				if (k != null && visibleTo(k, u.uin)) c.snac(3, 0x0B, 0, presence(k));
			}
		}
		broadcast(u);
	}

	static void profile(User u, Map<Integer, byte[]> t)
	{
		if (t.containsKey(4)) u.f.put("awayText", str(t.get(4)).replaceAll("<[^>]*>", "").trim());
		if (t.containsKey(5))
		{
			u.caps = t.get(5);
			out("caps " + u.uin + " " + u.caps.length / 16);
			if (u.online) broadcast(u);
		}
		else
		{
			out("away " + u.uin + " " + (t.containsKey(4) ? q(u.get("awayText")) : "unchanged"));
		}
	}

	static void message(Conn c, User u, R r, long req)
	{
		byte[] cookie = r.bytes(8), data = {};
		int ch = r.u16();
		String to = r.uin();
		Map<Integer, byte[]> t = r.tlvs();
		int type = t.containsKey(5) ? new R(t.get(5)).u16() : 1;
		c.snac(4, 0x0C, req, new B().b(cookie).s(ch).uin(to).a());
		out("message " + u.uin + " -> " + to + " type " + type + " " + q(str(t.get(2))));
		User x = users.getOrDefault(to, new User());
		if (type == 1)
		{
			B m = new B().b(cookie).s(ch).uin(u.uin).tlv(2, t.getOrDefault(2, data)).tlv(5, new B().s(1).a());
			deliver(u, to, 7, m.tlv(0x0E, t.getOrDefault(0x0E, new byte[1])).a());
			return;
		}
		else if (type >= 1000 && type <= 1004)
		{
			data = bytes(x.get("statusText").isEmpty() ? x.get("awayText") : x.get("statusText"));
		}
		else if (type == 75 && !x.get("key").isEmpty())
		{
			data = new B().c(x.num("keyVersion")).b(bytes(x.get("key"))).a();
		}
		else if (type != 26 && type != 75)
		{
			return;
		}
		c.snac(4, 0x0B, req, new B().b(cookie).s(ch).uin(to).s(3).s(type).str(data).a());
	}

	static void typing(User u, R r)
	{
		r.bytes(8);
		int ch = r.u16();
		String to = r.uin();
		int v = r.u16();
		out("typing " + u.uin + " -> " + to + " " + v);
		deliver(u, to, 0x14, new B().b(new byte[8]).s(ch).uin(u.uin).s(v).a());
	}

	static void item(Conn c, User u, R r, int sub, long req)
	{
		String name = str(r.str16()), op = sub == 8 ? "add" : sub == 9 ? "update" : "remove";
		r.bytes(4);
		int type = r.u16();
		String list = type == 2 ? "visible" : type == 3 ? "invisible" : type == 14 ? "ignore" : "type" + type;
		if (type == 4 && name.isEmpty() && sub != 0x0A)
		{
			r.p = 24; // offset 14 of the SNAC data
			u.f.put("privacy", "" + r.u16());
			out("privacy " + u.uin + " mode " + u.get("privacy"));
		}
		else if (type == 0 && sub == 0x0A)
		{
			u.roster.remove(name);
			out("delete " + u.uin + " " + name);
		}
		else
		{
			if (sub == 0x0A) u.f.remove(list + ":" + name);
			else if (!list.startsWith("type")) u.f.put(list + ":" + name, "");
			out("list " + u.uin + " " + op + " " + list + " " + name);
		}
		c.snac(0x13, 0x0E, req, new B().s(0).a());
		if (u.online) broadcast(u);
	}

	static void request(User u, R r)
	{
		String to = r.uin();
		int weight = r.u16(), flag = r.u8();
		byte[] text = r.str16(), cookie = new byte[8];
		RND.nextBytes(cookie);
		out("request " + u.uin + " -> " + to + " weight " + weight + " flag " + flag + " " + q(str(text)));
		B m = new B().b(cookie).s(4).uin(u.uin).tlv(2, text).tlv(5, new B().s(weight).a());
		deliver(u, to, 7, m.tlv(0x0E, new byte[] {(byte) flag}).a());
	}

	// 0x15/2 with type 1202 (the one meta request): five replies with the target's info.
	static void meta(Conn c, User u, R r, long req)
	{
		// Only fixed offsets are read and the request type never is, so every 0x15/2 gets the same
		// five replies; the real server answers each meta request type differently.
		r.p = 2;
		long own = r.le32();
		r.p = 8;
		int seq = r.le16();
		r.p = 12;
		String to = "" + r.le32();
		out("meta " + u.uin + " about " + to);
		User x = users.getOrDefault(to, new User());
		String[] v = (x.get("version").isEmpty() ? "0.0.0" : x.get("version") + ".0.0").split("\\."), in = {};
		if (!x.get("interest").isEmpty()) in = x.get("interest").split("\n");
		B i = new B().w(240).c(10).c(in.length);
		for (String k : in) i.w(Integer.decode(k.split(" ")[0])).z(k.replaceFirst("^\\S+\\s*", ""));
		B[] rep = {new B().w(200).c(10).z(x, "nickname firstName lastName email city state phone fax street zip"),
			new B().w(210).c(10).z(x, "occupation company department position website").z("").w(0).z(x, "address address2 notes"),
			new B().w(220).c(10).w(x.num("gender")).c(x.num("timeZone")).z(x.get("language"))
				.w(Integer.parseInt(v[2])).c(Integer.parseInt(v[1])).c(Integer.parseInt(v[0])),
			new B().w(230).c(10).z(x.get("hobbies")), i};
		for (B b : rep)
		{
			byte[] chunk = new B().d(own).w(2010).w(seq).b(b.a()).a();
			c.snac(0x15, 3, req, new B().tlv(1, new B().w(chunk.length).b(chunk).a()).a());
		}
	}

	// Stands in for the peer's client on a direct connection and receives one file.
	static void direct(Socket s)
	{
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		String name = null;
		long size = 0;
		try (s)
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true)
			{
				R r = new R(new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8]);
				in.readFully(r.d);
				int kind = r.d.length == 0 ? -1 : r.u8();
				byte[] answer = kind == 0xFF ? new byte[] {1, 0, 0, 0} : kind == 0 ? new byte[] {1} : new byte[14];
				if (kind == 2)
				{
					r.p = 2;
					name = str(r.bytes(r.le16() - 1)).replaceAll(".*[/\\\\]", ""); // no directories
					r.p += 4;
					size = r.le32();
					answer[0] = 3;
					answer[13] = 1;
				}
				else if (kind == 6 && name != null)
				{
					got.write(r.d, 1, r.d.length - 1);
				}
				if (kind == 6 && name != null && got.size() >= size)
				{
					Path p = saveDir.resolve(name.matches("\\.*") ? "file" : name).toAbsolutePath();
					Files.createDirectories(saveDir);
					Files.write(p, Arrays.copyOf(got.toByteArray(), (int) size));
					out("file saved " + p + " " + size + " bytes");
					name = null;
				}
				if (answer[0] != 0) s.getOutputStream().write(new B().w(answer.length).b(answer).a());
			}
		}
		catch (IOException | RuntimeException e)
		{
			if (name != null) out("file incomplete " + name + " " + got.size() + " of " + size + " bytes");
		}
	}
}
