/*
 * Drives the mood and status-text screen against the server stub. It picks a mood, checks the
 * lines the stub prints, and reads the status text back through a second logged-in client. It then
 * checks the saved settings, clearing the mood, staying silent while offline, and how the status
 * packet is built. choose and askStatusText are shared by the tests, and the final choose(-1) puts
 * the mood back for later tests.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The mood and status text screen. */
public class MoodTest
{
	static void choose(Session s, int mood, String label, String text)
	{
		StatusMessageScreen m = new StatusMessageScreen(s);
		m.show();
		// The list holds one entry more than OptionList.count(); a negative index takes the path
		// that clears the mood, so no edit form opens and there is nothing to fill.
		assertEquals(OptionList.count() + 1, m.list.size());
		m.setSelectedIndex(mood);
		m.select(mood);
		if (mood < 0) return;
		EditForm f = (EditForm) Screens.getInstance().current();
		((TextField) f.get(0)).setString(label);
		((TextField) f.get(1)).setString(text);
		m.commandAction(f.okCommand, f);
	}

	static String askStatusText(Harness.Peer peer) throws Exception
	{
		peer.send(HandshakeSender.build(3, 1000, Harness.me(), ""));
		DataInputStream in = PacketBuilder.openStream(peer.read(4, 0x0B));
		in.skip(10);
		// Skips the cookie and channel (10 bytes), then the UIN's length byte, its bytes and the
		// two 16-bit fields before the text, as laid out in the stub's 4/0x0B reply. The stub
		// answers with the target's status text, or with its away text when that is empty.
		in.skip(in.readUnsignedByte() + 4);
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	@Test
	public void moodIsSavedSentAndCleared() throws Exception
	{
		Session s = Harness.alice();
		Harness.Peer peer = new Harness.Peer("100002", "bob2", 0, null);
		Harness.mark();
		choose(s, 2, "Happy", "Sunny day");
		Harness.line("caps 100001 9");
		Harness.line("away 100001 \"Happy Sunny day\"");
		assertTrue(Harness.line("statustext 100001 \"Happy Sunny day\" mood").endsWith("mood2\""));
		Harness.line("status 100001");
		assertEquals("Happy Sunny day", askStatusText(peer));

		Settings.load();
		assertEquals(2, Settings.getInt(92));
		assertEquals("Sunny day", Settings.getString(20));
		DataInputStream in = PacketBuilder.openStream(Settings.loadBytes(4));
		for (int i = 0; i < 4; i++) in.readUTF();
		assertEquals("Happy", in.readUTF());
		assertEquals("Sunny day", in.readUTF());

		Harness.mark();
		choose(s, -1, null, null);
		Harness.line("mood \"\"");
		// Empty means both texts were cleared, since the stub falls back to the away text when the
		// status text is empty.
		assertEquals("", askStatusText(peer));
		assertEquals(-1, s.status.getMoodIndex());

		s.disconnect();
		Thread.sleep(300);
		Harness.mark();
		choose(s, 3, "Calm", "");
		assertEquals(3, Settings.getInt(92));
		Thread.sleep(300);
		// No stub line since the mark: while disconnected the choice is only saved, never sent.
		assertEquals(Harness.from, Harness.lines.size());
		choose(s, -1, null, null);
		peer.close();
	}

	@Test
	public void capabilitiesLayout() throws Exception
	{
		Session s = Harness.alice();
		byte[] d = PacketFactory.buildCapabilities(s).body;
		// The body is a single TLV: d[1] is its type's low byte and bytes 2..3 its length, which
		// must cover all the rest.
		int n = (d[2] & 0xFF) << 8 | (d[3] & 0xFF);
		assertEquals(d.length - 4, n);
		assertEquals(5, d[1]);
		assertArrayEquals(Harness.secure(), java.util.Arrays.copyOfRange(d, 4, 20));
		assertArrayEquals(Capability.capBasic.getBytes(), java.util.Arrays.copyOfRange(d, 20, 36));
		Settings.putString(162, "0");
		byte[] e = PacketFactory.buildCapabilities(s).body;
		// Restored before the asserts, so a failure cannot leave the setting at 0 for other tests.
		Settings.putString(162, "1");
		assertEquals(d.length - 16, e.length);
		assertArrayEquals(Capability.capBasic.getBytes(), java.util.Arrays.copyOfRange(e, 4, 20));
	}

	@Test
	public void statusTextCutAt150() throws Exception
	{
		Session s = Harness.alice();
		StringBuffer b = new StringBuffer();
		while (b.length() < 200) b.append('x');
		String cut = new String(PacketFactory.buildStatusMessage(s, b.toString()).body, "UTF-8");
		// 200 characters become 147 plus "...", 150 in all, followed by the NUL; 149 characters
		// fit and go out unchanged. indexOf > 0 because a header precedes the text.
		assertTrue(cut.indexOf(b.substring(0, 147) + "...\0") > 0);
		String whole = new String(PacketFactory.buildStatusMessage(s, b.substring(0, 149)).body, "UTF-8");
		assertTrue(whole.indexOf(b.substring(0, 149) + "\0") > 0);
	}
}
