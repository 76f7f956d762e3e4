/*
 * Posts at most one key request per contact every ten seconds, tracked in static fields. The task
 * sends a type-75 message and waits for the 0x0B reply: its first byte is the version, and the
 * rest is the key.
 */
package unnamed;

/** Asks for a contact's key (message type 75); the reply (version byte, key) goes to applyKey. */
public final class KeyExchange extends ProtocolHandler
{
	private static MainScreen pending;
	private static long pendingSince;
	private final MainScreen contact;
	private final long id = PacketBuilder.newMessageId(), started = System.currentTimeMillis();
	private boolean done;

	private KeyExchange(MainScreen contact)
	{
		this.contact = contact;
	}

	/** One request per contact in 10 seconds. */
	public static void requestKeyUpdate(MainScreen contact)
	{
		// Only the last contact asked is remembered, so alternating between two contacts sends a
		// request every time.
		if (pending == contact && System.currentTimeMillis() - pendingSince < 10000) return;
		pending = contact;
		pendingSince = System.currentTimeMillis();
		contact.getSession().post(new KeyExchange(contact));
	}

	public void start() throws ProtocolException
	{
		dispatch(HandshakeSender.build(id, 75, contact, ""));
	}

	public boolean handle(Message m)
	{
		if (!(m instanceof Packet) || ((Packet) m).reqId != id) return false;
		// Other replies with this id, such as the ack, are claimed but do not finish the task.
		if (((Packet) m).command != 0x0B) return true;
		done = true;
		// Clears the throttle so a new request can be sent at once.
		pending = null;
		try
		{
			byte[] b = HandshakeSender.replyData((Packet) m);
			// An empty reply fails here and is swallowed; the task still counts as complete.
			byte[] key = new byte[b.length - 1];
			System.arraycopy(b, 1, key, 0, key.length);
			contact.applyKey(key, b[0]);
		}
		catch (Exception e)
		{
		}
		return true;
	}

	public boolean isComplete()
	{
		return done;
	}

	public boolean isTimedOut()
	{
		return started + 30000 < System.currentTimeMillis();
	}
}
