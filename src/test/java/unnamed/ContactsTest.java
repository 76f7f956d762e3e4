package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Delete, visible/invisible/ignore lists, contact requests. */
public class ContactsTest
{
	/**
	 * Chooses menu entry 8, then answers the confirmation dialog it raises.
	 */
	static void answer(MainScreen c, boolean yes)
	{
		Harness.choose(c, 8);
		Dialogs.instance.commandAction(yes ? Dialogs.instance.yes : Dialogs.instance.no, null);
	}

	/** Chooses id in the submenu that sub (1017, 1018) opens. */
	static void sub(MainScreen c, int sub, int id)
	{
		Harness.choose(c, sub);
		c.onMenuSelect(new Menu(), id);
	}

	@Test
	public void deleteAsksFirst() throws Exception
	{
		final Session s = Harness.alice();
		final MainScreen erin = Harness.contact("100005");
		// Saying no must leave the contact in the list; only yes sends the delete.
		answer(erin, false);
		assertTrue(s.entries.contains(erin));
		Harness.mark();
		answer(erin, true);
		Harness.line("delete 100001 100005");
		new Harness() { boolean ok() { return !s.entries.contains(erin); } }.await();
	}

	@Test
	public void listsTakeEffectOnTheServer() throws Exception
	{
		Harness.alice();
		final MainScreen bob = Harness.contact("100002");
		Harness.Peer peer = new Harness.Peer("100002", "bob2", 0, null);
		Icon[] icons = new Icon[7];
		int[] ids = { 1034, 1035, 1036 };
		String[] names = { "visible", "invisible", "ignore" };
		for (int i = 0; i < 3; i++)
		{
			Harness.mark();
			sub(bob, 1017, ids[i]);
			Harness.line("list 100001 add " + names[i] + " 100002");
			// Slot 3 + i of the icon array marks list i, so visible, invisible and ignore land in
			// slots 3, 4 and 5.
			final int slot = 3 + i;
			new Harness() { boolean ok() { Icon[] c = new Icon[7]; bob.collectIcons(c); return c[slot] != null; } }.await();
		}
		// The body the peer receives starts with a length byte followed by alice's uin.
		byte[] off = peer.read(3, 0x0C);
		assertEquals("100001", new String(off, 1, off[0]));
		Harness.mark();
		int kept = bob.getHistory().items.size();
		peer.send(HandshakeSender.build(9, 1, Harness.me(), "ignored"));
		Harness.line("message 100002 -> 100001");
		Thread.sleep(300);
		assertEquals(kept, bob.getHistory().items.size());
		for (int i = 0; i < 3; i++)
		{
			Harness.mark();
			sub(bob, 1017, ids[i]);
			Harness.line("list 100001 remove " + names[i] + " 100002");
		}
		new Harness() { boolean ok() { return !bob.isOnIgnoreList(); } }.await();
		bob.collectIcons(icons);
		assertNull(icons[3]);
		peer.close();
	}

	@Test
	public void contactRequestsReachTheirTarget() throws Exception
	{
		Harness.alice();
		MainScreen bob = Harness.contact("100002");
		Harness.Peer peer = new Harness.Peer("100002", "bob2", 0, null);
		Harness.mark();
		Harness.choose(bob, 1004);
		TextPrompt p = (TextPrompt) Screens.getInstance().current();
		p.setString("let me in");
		p.commandAction(p.ok, p);
		// The first request goes out with weight 5 and flag 0, delivers the typed text to the
		// peer, and leaves bob not awaiting authorisation.
		assertEquals("request 100001 -> 100002 weight 5 flag 0 \"let me in\"", Harness.line("weight 5"));
		assertFalse(bob.isAwaitingAuth());
		assertEquals("let me in", MessageTest.text(peer.read(4, 7)));

		sub(bob, 1018, 1022);
		p.setString("again");
		p.commandAction(p.ok, p);
		Harness.line("weight 4 flag 0 \"again\"");
		// After the second request bob awaits authorisation; commands 1019 and 1021 then send
		// requests with empty text and flag 1.
		assertTrue(bob.isAwaitingAuth());
		bob.onCommandSelected(1019);
		Harness.line("weight 6 flag 1 \"\"");
		bob.onCommandSelected(1021);
		Harness.line("weight 4 flag 1 \"\"");
		bob.setFlag((byte) 1, false);
		peer.close();
	}
}
