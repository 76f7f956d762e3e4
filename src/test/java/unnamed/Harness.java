package unnamed;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts the server's stand-in and the program once per run, and plays other users. */
abstract class Harness
{
	static final Vector lines = new Vector();
	static String received;
	static int from;
	private static Process stub;

	/** A condition to wait for. */
	abstract boolean ok() throws Exception;

	void await() throws Exception
	{
		// Polls up to 100 times at 100 ms, about ten seconds, then tests once more, so a condition
		// met during the last sleep still passes.
		for (int i = 0; i < 100 && !ok(); i++) Thread.sleep(100);
		if (!ok()) throw new AssertionError("timed out; the stand-in printed " + lines);
	}

	static synchronized void start() throws Exception
	{
		if (stub != null) return;
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		received = new File("target/received").getAbsolutePath();
		stub = new ProcessBuilder("java", "stubs/ServerStub.java", "" + port, received)
			.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				stub.destroy();
			}
		});
		final BufferedReader r = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		new Thread()
		{
			public void run()
			{
				try
				{
					for (String l; (l = r.readLine()) != null; ) lines.addElement(l);
				}
				catch (Exception e)
				{
				}
			}
		}.start();
		line("listening");
		// Moving user.home puts the emulator's file system under target/home, which is where
		// FileTest writes its files.
		System.setProperty("user.home", new File("target/home").getAbsolutePath());
		Headless.main(new String[] { "--rms", "memory", "--impl", "org.microemu.cldc.file.FileSystem",
			"--appclassloader", "system", "unnamed.AppRunner" });
		new Harness() { boolean ok() { return Screens.getInstance() != null; } }.await();
		// Setting 3 is written only once the program has a screen manager; Peer later reads the
		// port back from it.
		Settings.putString(3, "localhost:" + port);
	}

	/** The program logged in as alice (100001). */
	static Session alice() throws Exception
	{
		start();
		final Session s = Screens.getInstance().session;
		// Logs in only on the first call; later calls reuse the online session and its contact
		// list.
		if (!s.isOnline())
		{
			Settings.putString(1, "100001");
			Settings.putString(2, "alice1");
			s.connect();
			new Harness() { boolean ok() { return s.isOnline() && s.entries.size() > 0; } }.await();
		}
		return s;
	}

	/** alice as a contact, for what other users send to her. */
	static MainScreen me() throws Exception
	{
		// A contact carrying alice's own uin, so peers can build packets addressed to her.
		MainScreen c = new MainScreen(alice(), "");
		c.initialize(0, 0, "100001", false);
		return c;
	}

	static MainScreen contact(String uin) throws Exception
	{
		return find(alice(), uin);
	}

	static MainScreen find(Session s, String uin)
	{
		Vector v = s.entries;
		for (int i = 0; i < v.size(); i++)
		{
			if (uin.equals(((MainScreen) v.elementAt(i)).getUin())) return (MainScreen) v.elementAt(i);
		}
		return null;
	}

	/** The text of a view's rows, a line each. */
	static String text(PopupView v)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.text.lines.size(); i++)
		{
			Vector runs = v.text.getLine(i).runs;
			for (int k = 0; k < runs.size(); k++) b.append(((TextRun) runs.elementAt(k)).text);
			b.append('\n');
		}
		return b.toString();
	}

	/** Presses the view's soft key with this label. */
	static void press(PopupView v, String label)
	{
		for (int i = 0; i < v.commands.size(); i++)
		{
			javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) v.commands.elementAt(i);
			if (c.getLabel().equals(label)) v.commandAction(c, v);
		}
	}

	/** The secure capability, version 1. */
	static byte[] secure()
	{
		byte[] b = new Capability(8).getBytes();
		b[15] = 1;
		return b;
	}

	/** Opens the contact's window, its menu, and chooses id there. */
	static void choose(MainScreen c, int id)
	{
		c.onShow();
		press(Socket.window, "M");
		Socket.menu.select(id);
	}

	static Displayable seen;

	/** The next notice on screen. */
	static String notice() throws Exception
	{
		// Comparing identity with the last notice returned makes each call wait for a new Notice,
		// even one with the same text.
		new Harness() { boolean ok() { return current() instanceof Notice && current() != seen; } }.await();
		seen = current();
		return ((Notice) seen).getString();
	}

	static Displayable current()
	{
		return Screens.getInstance().display.getCurrent();
	}

	/** Forgets the stand-in's lines printed so far. */
	static void mark()
	{
		from = lines.size();
	}

	/** The first stand-in line since mark() that contains part. */
	static String line(final String part) throws Exception
	{
		final String[] found = new String[1];
		new Harness()
		{
			boolean ok()
			{
				for (int i = from; i < lines.size() && found[0] == null; i++)
				{
					if (((String) lines.elementAt(i)).indexOf(part) >= 0) found[0] = (String) lines.elementAt(i);
				}
				return found[0] != null;
			}
		}.await();
		return found[0];
	}

	/** Another user, speaking FLAP over a plain socket. */
	static final class Peer
	{
		private static final java.util.Hashtable peers = new java.util.Hashtable();
		private final java.net.Socket socket;
		private final DataInputStream in;
		private final OutputStream out;

		/** Logs in, replacing uin's last peer, and returns once alice has seen the status. */
		Peer(String uin, String password, final int status, byte[] caps) throws Exception
		{
			final Session s = Screens.getInstance().session;
			final MainScreen c = find(s, uin);
			// A new Peer for the same uin closes the old one and waits until alice sees that
			// contact offline, so the new login's status is not mistaken for the old one.
			Peer old = (Peer) peers.put(uin, this);
			if (old != null) old.close();
			if (old != null && c != null) new Harness() { boolean ok() { return !s.isOnline() || c.presence == Presence.OFFLINE; } }.await();
			// Setting 3 holds "localhost:" plus the port; those ten characters are cut off before
			// parsing.
			socket = new java.net.Socket("localhost", Integer.parseInt(Settings.getString(3).substring(10)));
			socket.setSoTimeout(10000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			PacketBuilder b = new PacketBuilder();
			b.writeLong(1);
			b.writeTlvBytes(1, uin.getBytes());
			b.writeTlvBytes(2, password.getBytes());
			send(new Message(1, b.toByteArray()));
			// Login sends uin and password as TLVs 1 and 2 on channel 1, then waits for the 0x13/6
			// reply before signing on.
			read(0x13, 6);
			send(PacketFactory.buildSignonPacket(Screens.getInstance().session));
			if (caps != null)
			{
				b = new PacketBuilder();
				b.writeTlvBytes(5, caps);
				send(new Packet(2, 4, b.toByteArray()));
			}
			b = new PacketBuilder();
			b.writeTlvLong(6, status);
			// The caller's mark is saved and restored around the status wait, so only the status
			// line for this login is matched.
			int mark = from;
			from = lines.size();
			send(new Packet(1, 0x1E, b.toByteArray()));
			line("status " + uin + " 0x" + Integer.toHexString(status));
			from = mark;
			if (c != null) new Harness() { boolean ok() { return !s.isOnline() || c.presence != Presence.OFFLINE && c.getInfo().status == status; } }.await();
		}

		void send(Message m) throws Exception
		{
			PacketBuilder b = new PacketBuilder();
			b.addByte(0x2A);
			b.addByte(m.channel);
			// Uses the same framing as Transport.send, except that every frame carries sequence 0.
			b.addWordBE(0);
			b.addWordBE(m.data.length);
			b.addBytes(m.data);
			out.write(b.toByteArray());
		}

		/** The body of the next SNAC family/command. */
		byte[] read(int family, int command) throws Exception
		{
			while (true)
			{
				in.readByte();
				int channel = in.readByte();
				in.readShort();
				byte[] d = new byte[in.readUnsignedShort()];
				in.readFully(d);
				// Bytes 1 and 3 are the low bytes of the family and command words. Frames that do
				// not match are read and dropped, and the matching frame's 10-byte header is
				// stripped.
				if (channel == 2 && d[1] == family && d[3] == command)
				{
					byte[] body = new byte[d.length - 10];
					System.arraycopy(d, 10, body, 0, body.length);
					return body;
				}
			}
		}

		void close() throws Exception
		{
			socket.close();
		}
	}
}
