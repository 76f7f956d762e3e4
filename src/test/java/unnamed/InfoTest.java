/*
 * Checks the user-info window fed by presence data and info replies, and key exchange with a peer
 * that has the secure capability. Also covers how UserInfoTask parses info replies and which state
 * Encryption.select chooses.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** User info and key exchange. */
public class InfoTest
{
	static ReplyPacket reply(int[] payload)
	{
		// Builds a reply body with fixed values at bytes 10 and 11 and the payload from byte 14
		// onward.
		byte[] b = new byte[14 + payload.length];
		b[10] = (byte) 0xDA;
		b[11] = 7;
		for (int i = 0; i < payload.length; i++) b[14 + i] = (byte) payload[i];
		return new ReplyPacket(0, b);
	}

	@Test
	public void userInfoShowsPresenceAndMetaFields() throws Exception
	{
		Harness.alice();
		final MainScreen bob = Harness.contact("100002");
		Harness.Peer peer = new Harness.Peer("100002", "bob2", 0, null);
		new Harness() { boolean ok() { return bob.isConnected(); } }.await();
		bob.onShow();
		Harness.mark();
		bob.onMenuSelect(Socket.menu, 1011);
		String rows = Harness.text(Socket.window);
		assertTrue(rows, rows.indexOf("i3: 100002") >= 0 && rows.indexOf("71: 2009-01-0") >= 0);
		assertTrue(rows.indexOf(" version: 11") >= 0 && rows.indexOf("Int IP: 127.0.0.1") >= 0);
		assertTrue(rows.indexOf("Ext IP: 127.0.0.1") >= 0 && rows.indexOf("Port: ") >= 0);
		Harness.line("meta 100001 about 100002");
		// The Version row appears only after the reply has been read and refresh has redrawn the
		// window.
		new Harness() { boolean ok() { return Harness.text(Socket.window).indexOf("Version: 1.02.7") >= 0; } }.await();
		rows = Harness.text(Socket.window);
		assertTrue(rows, rows.indexOf("Nick: bob") >= 0 && rows.indexOf("Name: Bob Baker") >= 0);
		assertTrue(rows.indexOf("Interests: Cooking, Sports") >= 0 && rows.indexOf("Language: German") >= 0);
		assertTrue(rows.indexOf("Hobbies: Cycling") >= 0 && rows.indexOf("Gender: G1") >= 0);
		Screens.goBack();
		peer.close();

		final Session s = Screens.getInstance().session;
		MainScreen stranger = new MainScreen(s, "");
		stranger.initialize(0, 0, "999999", false);
		stranger.onShow();
		Harness.mark();
		stranger.onMenuSelect(Socket.menu, 1011);
		Harness.line("meta 100001 about 999999");
		Thread.sleep(300);
		assertTrue(Harness.text(Socket.window).indexOf("i3: 999999") >= 0);
		assertTrue(s.isOnline());
		Screens.goBack();
	}

	@Test
	public void keyExchangeBringsTheContactsKey() throws Exception
	{
		Harness.alice();
		final MainScreen bob = Harness.contact("100002");
		bob.applyKey(null, (byte) -1);
		Harness.Peer peer = new Harness.Peer("100002", "bob2", 0, Harness.secure());
		new Harness() { boolean ok() { return ((Presence) bob.presence).hasClientIcon(); } }.await();
		Harness.mark();
		bob.onShow();
		// Opening the window sends a type 75 message. The window then shows a fingerprint of four
		// groups of four hex digits.
		Harness.line("message 100001 -> 100002 type 75");
		new Harness() {
			boolean ok() { return Harness.text(Socket.window).matches("(?s).*k4\n k4 1\nP2\n([0-9A-F]{4} ){3}[0-9A-F]{4}\n.*"); }
		}.await();
		Harness.mark();
		bob.onMenuSelect(null, 53);
		Harness.line("message 100001 -> 100002 type 75");
		Screens.goBack();
		peer.close();
	}

	@Test
	public void infoRepliesInWireOrder() throws Exception
	{
		MainScreen c = new MainScreen(Harness.alice(), "");
		c.initialize(0, 0, "5", false);
		UserInfoTask t = new UserInfoTask(c);
		// handle returns true for each reply it takes; this first one yields interests "a, b".
		assertTrue(t.handle(reply(new int[] { 240, 0, 10, 3, 1, 0, 2, 0, 'a', 0, 2, 0, 1, 0, 0, 2, 0, 2, 0, ' ', 'b' })));
		assertEquals("a, b", c.getInfo().interests);
		assertTrue(t.handle(reply(new int[] { 220, 0, 10, 1, 0, 5, 1, 0, 0, 3, 0, 5, 2 })));
		assertEquals("2.05.3", t.info.version);
		assertEquals(1, t.info.gender);
		// The same reply with zero bytes where 3 stood leaves version null.
		t.handle(reply(new int[] { 220, 0, 10, 1, 0, 5, 1, 0, 0, 0, 0, 5, 2 }));
		assertNull(t.info.version);
		assertTrue(t.handle(reply(new int[] { 230, 0, 10, 3, 0, 'h', 'o', 0 })));
		assertEquals("ho", t.info.hobbies);
		// A reply whose first byte is 250 is refused, and the task stays incomplete.
		assertFalse(t.handle(reply(new int[] { 250, 0, 10 })));
		assertFalse(t.isComplete());
	}

	@Test
	public void encryptionSelect() throws Exception
	{
		Harness.start();
		// With a key and version -1, select keeps NONE. With version 1 and no key, it gives an
		// available state that has an icon but no key update.
		assertSame(Encryption.NONE, Encryption.select(Encryption.NONE, new byte[1], (byte) -1));
		Encryption e = Encryption.select(Encryption.NONE, null, (byte) 1);
		assertTrue(e.isAvailable() && !e.isKeyUpdated() && e.getIcon() != null);
		Encryption k = Encryption.select(e, new byte[] { 1, 2 }, (byte) 1);
		assertTrue(k.isKeyUpdated());
		// Selecting again with no key and the same version returns the same object, while version
		// 2 drops the key update. The fingerprint changes when its inputs change.
		assertSame(k, Encryption.select(k, null, (byte) 1));
		assertFalse(Encryption.select(k, null, (byte) 2).isKeyUpdated());
		k.updateFingerprint("1", "2");
		String f = k.getFingerprint();
		k.updateFingerprint("1", "3");
		assertFalse(f.equals(k.getFingerprint()));
	}
}
