package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Send, receive, typing, away text, popup. */
public class MessageTest
{
	static String text(byte[] message) throws Exception
	{
		// Skips a 10-byte header, a field prefixed by a one-byte length, and two more bytes. It
		// then decodes a text prefixed by a two-byte length as UTF-8.
		java.io.DataInputStream in = PacketBuilder.openStream(message);
		in.skip(10);
		in.skip(in.readUnsignedByte());
		in.skip(2);
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	static TextPrompt prompt(MainScreen c)
	{
		// Sets view mode 1 before choosing 1041, which opens the message prompt.
		Socket.viewMode = 1;
		c.onMenuSelect(null, 1041);
		return (TextPrompt) Screens.getInstance().current();
	}

	@Test
	public void sendSplitsInto1024CharacterMessages() throws Exception
	{
		Harness.alice();
		MainScreen bob = Harness.contact("100002");
		Harness.Peer peer = new Harness.Peer("100002", "bob2", 0, null);
		int kept = bob.getHistory().items.size();
		bob.sendMessage("", true);
		StringBuffer b = new StringBuffer();
		while (b.length() < 2500) b.append((char) ('a' + b.length() % 26));
		TextPrompt p = prompt(bob);
		p.setString(b.toString());
		p.commandAction(p.ok, p);
		assertEquals(1024, text(peer.read(4, 7)).length());
		assertEquals(b.toString().substring(1024, 2048), text(peer.read(4, 7)));
		assertEquals(452, text(peer.read(4, 7)).length());
		assertEquals(kept + 3, bob.getHistory().items.size());
		assertNull(((TextMessage) bob.getHistory().items.lastElement()).sender);
		peer.close();
	}

	@Test
	public void receiveKeepsMessageAndShowsChat() throws Exception
	{
		Harness.alice();
		final MainScreen bob = Harness.contact("100002");
		Harness.Peer peer = new Harness.Peer("100002", "bob2", 0, null);
		PacketBuilder b = new PacketBuilder();
		b.writeLong(0);
		b.writeLong(5);
		b.writeInt(1);
		b.writeUin("100001");
		b.writeTlvBytes(2, "hi :-) there".getBytes());
		// The message must come out encrypted, and its chat row shows "k4" after the sender's
		// name.
		b.writeTlvBytes(0x0E, new byte[] { 1 });
		final int kept = bob.getHistory().items.size();
		peer.send(new Packet(4, 6, 5, b.toByteArray()));
		new Harness() { boolean ok() { return bob.getHistory().items.size() > kept; } }.await();
		TextMessage m = (TextMessage) bob.getHistory().items.lastElement();
		assertEquals("100002", m.sender);
		assertTrue(m.isEncrypted());
		assertNotNull(bob.getOverlayIcon());
		// Opening the chat with 1001 clears the new-message overlay icon.
		bob.onCommandSelected(1001);
		PopupView chat = (PopupView) Screens.getInstance().current();
		String rows = Harness.text(chat);
		assertTrue(rows, rows.indexOf("Bob: k4 hi :-) there") >= 0);
		assertNull(bob.getOverlayIcon());
		Screens.goBack();
		peer.close();

		Harness.contact("100003").sendMessage("for later", true);
		Harness.line("message 100001 -> 100003 type 1");
		peer = new Harness.Peer("100003", "carol3", 0, null);
		assertEquals("for later", text(peer.read(4, 7)));
		peer.close();
	}

	@Test
	public void typingWhileThePromptIsOpen() throws Exception
	{
		Harness.alice();
		MainScreen bob = Harness.contact("100002");
		Harness.Peer peer = new Harness.Peer("100002", "bob2", 0, null);
		TextPrompt p = prompt(bob);
		byte[] t = peer.read(4, 0x14);
		// The notice names alice at bytes 11 to 16. Byte 18 is 2 while the prompt is open and 0
		// after Cancel, which also closes the prompt.
		assertEquals("100001", new String(t, 11, 6));
		assertEquals(2, t[18]);
		p.commandAction(p.cancel, p);
		assertEquals(0, peer.read(4, 0x14)[18]);
		assertNotSame(p, Screens.getInstance().current());
		peer.close();
	}

	@Test
	public void awayTextReachesTheWindow() throws Exception
	{
		Harness.alice();
		final MainScreen bob = Harness.contact("100002");
		Harness.Peer peer = new Harness.Peer("100002", "bob2", 0, null);
		new Harness() { boolean ok() { return bob.isConnected(); } }.await();
		Harness.mark();
		bob.onShow();
		Harness.line("message 100001 -> 100002 type 1000");
		new Harness() { boolean ok() { return Harness.text(Socket.window).indexOf("Baking bread") >= 0; } }.await();
		Screens.goBack();

		// With setting 161 at "0" and bob's status changed to 1, opening the window still requests
		// type 1000; the setting is restored afterwards.
		Settings.putString(161, "0");
		peer.send(new Packet(1, 0x1E, SessionTest.tlv6(1)));
		new Harness() { boolean ok() { return bob.presence.code == 1; } }.await();
		Harness.mark();
		bob.onShow();
		Harness.line("message 100001 -> 100002 type 1000");
		Settings.putString(161, "1");
		Screens.goBack();
		peer.close();
	}

	@Test
	public void awayRequestTypeFollowsStatus() throws Exception
	{
		Harness.alice();
		MainScreen carol = Harness.contact("100003");
		// Each status maps to the request type at the same index: 0x13 gives 1000, 0x10 1001, 2
		// 1003, 0x20 1004, 4 1002, and 0 gives 1000.
		int[] status = { 0x13, 0x10, 2, 0x20, 4, 0 };
		int[] type = { 1000, 1001, 1003, 1004, 1002, 1000 };
		for (int i = 0; i < status.length; i++)
		{
			carol.applyStatus(status[i], 0);
			Harness.mark();
			carol.onMenuSelect(null, 52);
			Harness.line("message 100001 -> 100003 type " + type[i]);
		}
		carol.applyStatus(0xFFFF0000, 0);
	}

	@Test
	public void popupOnlineAndOffline() throws Exception
	{
		Harness.alice();
		final MainScreen bob = Harness.contact("100002");
		Harness.Peer peer = new Harness.Peer("100002", "bob2", 0, null);
		new Harness() { boolean ok() { return bob.isConnected(); } }.await();
		bob.onCommandSelected(1016);
		final PopupView v = (PopupView) Screens.getInstance().current();
		new Harness() { boolean ok() { return Harness.text(v).indexOf("Baking bread") >= 0; } }.await();
		Screens.goBack();
		peer.close();

		// After disconnecting, the popup still opens, titled with the contact's name.
		Screens.getInstance().session.disconnect();
		Harness.contact("100004").onCommandSelected(1016);
		assertEquals("Dave", Screens.getInstance().current().getTitle());
		Screens.goBack();
	}

	@Test
	public void layoutWrapsAtSpacesAndShowsSmileys() throws Exception
	{
		Harness.start();
		Font f = Font.getDefaultFont();
		Font[] fonts = { f, f };
		TextLayout t = new TextLayout();
		t.lineWidth = f.stringWidth("aaaa bbbb");
		t.append(fonts, "aaaa bbbb cccc", (byte) 0, (byte) 0, 0);
		assertEquals(2, t.lines.size());
		assertEquals("aaaa bbbb ", ((TextRun) t.getLine(0).runs.elementAt(0)).text);
		assertEquals("cccc", ((TextRun) t.getLine(1).runs.elementAt(0)).text);
		t.newLine(0);
		// A word with no spaces that is wider than the line is broken across lines, each no wider
		// than lineWidth.
		t.append(fonts, "abcdefghijklmnop", (byte) 0, (byte) 0, 0);
		assertTrue(t.lines.size() >= 4);
		assertTrue(t.getLine(2).getWidth() <= t.lineWidth);

		t = new TextLayout();
		t.lineWidth = 200;
		t.appendText(fonts, "a:-)b", (byte) 0, 0);
		java.util.Vector runs = t.getLine(0).runs;
		assertEquals(3, runs.size());
		assertNotNull(((TextRun) runs.elementAt(1)).icon);
		// With setting 141 at "0", "a:-)b" stays one text run instead of text, icon and text.
		Settings.putString(141, "0");
		t = new TextLayout();
		t.lineWidth = 200;
		t.appendText(fonts, "a:-)b", (byte) 0, 0);
		Settings.putString(141, "1");
		assertEquals(1, t.getLine(0).runs.size());
	}
}
