/*
 * Runs the client against the server stub and raw peers, covering start and login, the contact
 * list, presence changes as seen in the list icon, the user info and the contact window, window
 * menus, privacy modes, keepalive timing and FLAP/SNAC framing. Most tests start from
 * Harness.alice(), a logged-in session. They use Harness.mark and Harness.line to wait for the
 * stub's printed lines, and anonymous Harness subclasses to poll a condition. Each test restores
 * the settings, modes and screens it changes, because the screens and settings are shared between
 * tests.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Start, log in, contact list, presence, contact window, privacy mode, keepalive. */
public class SessionTest
{
	/**
	 * Pixel array of an image, used to tell whether a list icon changed.
	 */
	static int[] rgb(Image i)
	{
		int[] p = new int[i.getWidth() * i.getHeight()];
		i.getRGB(p, 0, i.getWidth(), 0, 0, i.getWidth(), i.getHeight());
		return p;
	}

	@Test
	public void firstStartAsksForUinAndPasswordAndLogsIn() throws Exception
	{
		Harness.start();
		final Screens screens = Screens.getInstance();
		AppRunner app = (AppRunner) screens.midlet;
		EditForm form = app.login;
		assertEquals(2, form.size());
		((TextField) form.get(0)).setString("100001");
		((TextField) form.get(1)).setString("wrong");
		Harness.mark();
		app.commandAction(form.okCommand, form);
		// The stub knows the UIN but the password differs, so it sends a channel-4 frame with an
		// error TLV and drops the connection; the client must end up showing a notice and stay
		// offline.
		Harness.line("login 100001 wrong password");
		new Harness() { boolean ok() { return Harness.current() instanceof Notice; } }.await();
		assertFalse(screens.session.isOnline());

		// The second login goes through connect() without the form and succeeds once key 2 holds
		// the stub's password.
		Settings.putString(2, "alice1");
		Harness.mark();
		screens.session.connect();
		Harness.line("login 100001 ok");
		// With no TLV 0x1D the stub prints the client's TLV 6 status in hex.
		assertTrue(Harness.lines.toString(), Harness.line("status 100001").endsWith("0x10000000"));
		Harness.line("caps 100001");
		Harness.line("params 100001");
		new Harness() { boolean ok() { return screens.list.size() >= 3; } }.await();
		assertEquals("Bob", screens.list.getString(0));
		assertEquals("Dave", screens.list.getString(2));
		assertNotNull(screens.list.getImage(0));
		assertTrue(Harness.contact("100004").isAwaitingAuth());
	}

	@Test
	public void presenceReachesListWindowAndUserInfo() throws Exception
	{
		Harness.alice();
		final Screens screens = Screens.getInstance();
		final MainScreen bob = Harness.contact("100002");
		int i = screens.session.entries.indexOf(bob);
		// Bob is offline at first; his icon's pixels are kept to compare after he logs in.
		int[] offline = rgb(screens.list.getImage(i));
		Harness.Peer peer = new Harness.Peer("100002", "bob2", 1, null);
		new Harness() { boolean ok() { return bob.presence.code == 1; } }.await();
		assertFalse(java.util.Arrays.equals(offline, rgb(screens.list.getImage(i))));
		UserInfo u = bob.getInfo();
		assertEquals("127.0.0.1", u.getInternalIp());
		assertTrue(u.getPort() > 0);
		assertEquals(11, u.getVersion());
		assertEquals(1230768000L, u.memberSince);
		assertTrue(u.hasFlag(4));

		bob.onShow();
		assertTrue(Harness.text(Socket.window).indexOf(" s1") >= 0);
		// Bob's peer changes his status to 0x20; the stub broadcasts it, and the open window's row
		// turns from s1 into s5, the code Presence.update gives for 0x20.
		peer.send(new Packet(1, 0x1E, tlv6(0x20)));
		new Harness() { boolean ok() { return Harness.text(Socket.window).indexOf(" s5") >= 0; } }.await();
		// Closing the peer logs Bob out in the stub, which sends watchers the 3/0x0C offline
		// notice.
		peer.close();
		new Harness() { boolean ok() { return Harness.text(Socket.window).indexOf(" s7") >= 0; } }.await();
		assertSame(Presence.OFFLINE, bob.presence);
		Screens.goBack();
	}

	/**
	 * Status TLV for a 1/0x1E packet; the stub only takes TLV 6 when its value is exactly 4 bytes.
	 */
	static byte[] tlv6(int status)
	{
		PacketBuilder b = new PacketBuilder();
		b.writeTlvLong(6, status);
		return b.toByteArray();
	}

	@Test
	public void contactWindowRowsAndMenus() throws Exception
	{
		Harness.alice();
		final MainScreen bob = Harness.contact("100002");
		Harness.Peer peer = new Harness.Peer("100002", "bob2", 0, Capability.capUtf.getBytes());
		// Waits until Bob's presence, carrying the UTF capability, has reached the client, so the
		// rows below reflect it.
		new Harness() { boolean ok() { return ((Presence) bob.presence).hasClientIcon(); } }.await();
		bob.onShow();
		String rows = Harness.text(Socket.window);
		assertTrue(rows, rows.indexOf("E\n") >= 0 && rows.indexOf(" s0") >= 0 && rows.indexOf(" 63") >= 0);
		assertTrue(rows.indexOf("P2") >= 0 && rows.indexOf("k4") < 0);
		assertEquals(4, Socket.window.commands.size());
		Harness.press(Socket.window, "M");
		assertSame(Socket.menu.list, Screens.getInstance().current());
		assertTrue(Socket.menu.ids.contains(new Integer(1011)));
		assertTrue(Socket.menu.ids.contains(new Integer(1016)));
		Screens.goBack();
		// r leaves the contact window and returns to the main list.
		Harness.press(Socket.window, "r");
		assertSame(Screens.getInstance().list, Screens.getInstance().current());

		MainScreen dave = Harness.contact("100004");
		// 100004 is awaiting authorisation (first test), and its menu differs from Bob's: 1018 is
		// present and 1011 is not.
		dave.buildMenu();
		assertTrue(Socket.menu.ids.contains(new Integer(1018)));
		assertFalse(Socket.menu.ids.contains(new Integer(1011)));
		peer.close();
	}

	@Test
	public void visibilityModeFourHidesUserFromContacts() throws Exception
	{
		Session s = Harness.alice();
		Screens screens = Screens.getInstance();
		Harness.Peer bob = new Harness.Peer("100002", "bob2", 0, null);
		Harness.mark();
		screens.modes.setSelectedIndex(4, true);
		// Selecting a modes entry sends a privacy item; the stub reads the mode from offset 14 of
		// the SNAC data and prints it.
		screens.commandAction(List.SELECT_COMMAND, screens.modes);
		Harness.line("privacy 100001 mode 4");
		assertEquals(4, s.visibilityMode);
		// In mode 4 the stub's visibleTo is false for everyone, so Bob receives an offline notice
		// whose data starts with alice's UIN as a length byte plus bytes.
		byte[] off = bob.read(3, 0x0C);
		assertEquals("100001", new String(off, 1, off[0]));
		assertFalse(Harness.contact("100003").isActionAllowed());
		screens.modes.setSelectedIndex(0, true);
		screens.commandAction(List.SELECT_COMMAND, screens.modes);
		// Back in mode 0 everyone sees alice, so Bob receives a 3/0x0B presence.
		bob.read(3, 0x0B);
		assertTrue(Harness.contact("100003").isActionAllowed());
		bob.close();
	}

	@Test
	public void keepaliveAtItsInterval() throws Exception
	{
		final Session s = Harness.alice();
		// Setting 13 is changed before reconnecting; the next two keepalives must then arrive less
		// than 3 seconds apart.
		Settings.putString(13, "1");
		s.connect();
		new Harness() { boolean ok() { return s.isOnline(); } }.await();
		Harness.line("status 100001");
		Harness.mark();
		Harness.line("keepalive 100001");
		long t = System.currentTimeMillis();
		Harness.mark();
		Harness.line("keepalive 100001");
		assertTrue(System.currentTimeMillis() - t < 3000);
	}

	@Test
	public void presenceUpdateAndOffline() throws Exception
	{
		Harness.start();
		// Equal status and capabilities return the very same instance, and 0xFFFF0000 maps to the
		// shared OFFLINE object, so both can be compared by identity.
		Presence dnd = Presence.update(Presence.OFFLINE, 0x13, 9);
		assertEquals(4, dnd.code);
		assertTrue(dnd.hasCapability(1) && dnd.hasCapability(0x10) && !dnd.hasCapability(0x20));
		assertSame(dnd, Presence.update(dnd, 0x13, 9));
		assertEquals(5, Presence.update(dnd, 0x20, 9).code);
		assertSame(Presence.OFFLINE, Presence.update(dnd, 0xFFFF0000, 0));
		// OFFLINE is one shared instance; an away message set on it must not mark one as
		// requested.
		Presence.OFFLINE.setAwayMessage("x");
		assertFalse(Presence.OFFLINE.awayMessageRequested());
		assertFalse(Presence.OFFLINE.isAvailable());
	}

	@Test
	public void actionAllowedByVisibilityMode() throws Exception
	{
		Session s = Harness.alice();
		MainScreen c = new MainScreen(s, "x");
		c.setFlag((byte) 4, true);
		int mode = s.visibilityMode;
		boolean[] visible = new boolean[5], other = new boolean[5];
		MainScreen d = new MainScreen(s, "y");
		d.setFlag((byte) 1, true);
		// As in the stub's roster flags, 4 marks the visible list and 1 is the bit mode 3 tests.
		// The stub's rules are: mode 1 allows only the visible list, mode 3 only entries without
		// bit 1, and mode 4 nobody. So c is allowed in modes 0..3, and d only in modes 0 and 2.
		for (int m = 0; m < 5; m++)
		{
			s.visibilityMode = m;
			visible[m] = c.isActionAllowed();
			other[m] = d.isActionAllowed();
		}
		// Restored so later tests keep the session's own mode.
		s.visibilityMode = mode;
		assertArrayEquals(new boolean[] { true, true, true, true, false }, visible);
		assertArrayEquals(new boolean[] { true, false, true, false, false }, other);
	}

	@Test
	public void flapAndSnacFraming() throws Exception
	{
		Harness.start();
		ServerSocket server = new ServerSocket(0);
		String setting = Settings.getString(3);
		// Points the transport at a local ephemeral port, then puts the setting back once it is
		// attached.
		Settings.putString(3, "localhost:" + server.getLocalPort());
		Transport t = Transport.create(0);
		t.attach(null);
		Settings.putString(3, setting);
		java.net.Socket peer = server.accept();
		t.send(new Packet(4, 6, 7, new byte[] { 1, 2 }));
		byte[] b = new byte[18];
		new DataInputStream(peer.getInputStream()).readFully(b);
		// FLAP header 0x2A, channel 2, sequence 1 and length 12, then the SNAC: family 4, subtype
		// 6, flags 0, request id 7 and the two data bytes; 6 + 12 = 18 bytes.
		assertArrayEquals(new byte[] { 0x2A, 2, 0, 1, 0, 12, 0, 4, 0, 6, 0, 0, 0, 0, 0, 7, 1, 2 }, b);
		// A 0x15/3 reply with request id 9, whose TLV 1 holds a little-endian block. It reads:
		// length 10, owner 1, type 0xDA 0x07 = 2010, sequence 1, then data 5, 6; receive() turns
		// this into a ReplyPacket.
		peer.getOutputStream().write(new byte[] { 0x2A, 2, 0, 1, 0, 26, 0, 0x15, 0, 3, 0, 0, 0, 0, 0, 9,
			0, 1, 0, 12, 10, 0, 1, 0, 0, 0, (byte) 0xDA, 7, 1, 0, 5, 6 });
		ReplyPacket r = (ReplyPacket) t.receive();
		assertEquals(9, r.reqId);
		assertEquals(2010, r.subtype);
		assertArrayEquals(new byte[] { 5, 6 }, r.getBody());
		t.close();
		server.close();
		peer.close();
	}
}
