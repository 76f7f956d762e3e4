/*
 * When a contact's window becomes visible and its away text was not yet requested, posts an empty
 * type-1000 message to that contact and sets the away text to empty.
 */
package unnamed;

/** Asks for a contact's away text when its window shows. */
public final class AwayMessages
{
	public static void request(MainScreen contact, boolean visible)
	{
		Presence p = (Presence) contact.presence;
		if (!visible || p.awayMessageRequested()) return;
		contact.getSession().post(new HandshakeSender(new TextMessage(contact.getAccount(),
			contact, 1000, PacketBuilder.newMessageId(), "")));
		p.setAwayMessage("");
	}
}
