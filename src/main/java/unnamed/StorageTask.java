/*
 * Toggles the contact's membership on one server list. start reads the contact's current flag and
 * sends an add when the flag is off or a remove when it is on. handle sets the flag to match once
 * the ack carrying the same request id arrives.
 */
package unnamed;

/**
 * Puts a contact on, or takes it off, a server list: type 2 visible, 3 invisible, 14 ignore
 * (SNAC 0x13/8 adds, 0x13/0x0A removes); on the server's ack the contact's flag follows.
 */
public final class StorageTask extends ProtocolHandler
{
	private final int type;
	private final MainScreen contact;
	private final int flag;
	private final long started = System.currentTimeMillis();
	private long reqId;
	private boolean adding, done;

	public StorageTask(int type, MainScreen contact)
	{
		this.type = type;
		this.contact = contact;
		// Any type other than 2 or 3 maps to the ignore bit 0x80.
		flag = type == 2 ? 4 : type == 3 ? 8 : 0x80;
	}

	/** A list item: name, group 0, item id 0, type, no TLVs. */
	static byte[] item(String name, int type)
	{
		PacketBuilder b = new PacketBuilder();
		b.writeString(name);
		b.writeInt(0);
		b.writeInt(0);
		b.writeInt(type);
		b.writeInt(0);
		return b.toByteArray();
	}

	public void start() throws ProtocolException
	{
		reqId = context.nextRequestId();
		adding = !contact.has(flag);
		dispatch(new Packet(0x13, adding ? 8 : 0x0A, reqId,
			item(contact.getUin(), type)));
	}

	public boolean handle(Message m)
	{
		// Other replies with this id return false and are left for other handlers.
		if (!(m instanceof Packet) || ((Packet) m).reqId != reqId || ((Packet) m).command != 0x0E)
			return false;
		contact.set(flag, adding);
		contact.update();
		done = true;
		return true;
	}

	public boolean isComplete()
	{
		return done;
	}

	public boolean isTimedOut()
	{
		// The 30 s are counted from construction, not from start.
		return started + 30000 < System.currentTimeMillis();
	}
}
