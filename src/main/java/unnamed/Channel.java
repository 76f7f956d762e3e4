/*
 * Base of all messages. The first constructor makes an inbound message with only a sender and type
 * 1; the second makes an outbound one to a contact. Neither keeps the account argument. The static
 * helpers read from the Screens singleton.
 */
package unnamed;

/** A message: inbound from a sender, or outbound to a contact with a type (1 text). */
public class Channel
{
	public static final Icon iconStrip = Icon.strip(4, 1);
	public final long id;
	/** The sender's UIN of an inbound message, null for an outbound one. */
	public final String sender;
	public final Socket contact;
	public final int type;

	public Channel(long id, Account account, String sender)
	{
		this.id = id;
		this.sender = sender;
		contact = null;
		type = 1;
	}

	public Channel(long id, Account account, Socket contact, int type)
	{
		this.id = id;
		sender = null;
		this.contact = contact;
		this.type = type;
	}

	/**
	 * Needs Screens to exist, which AppRunner.startApp creates before connecting.
	 */
	public static String getOwnUin()
	{
		return Screens.getInstance().session.uin;
	}

	/** The contact now on screen. */
	public static Socket getContact()
	{
		return Screens.getInstance().contact;
	}
}
