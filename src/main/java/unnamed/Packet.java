/*
 * Builds data once, in the constructor: family, command, a zero flags word, the request id as u32,
 * then the body. Changing the fields later does not update data.
 */
package unnamed;

/** A SNAC on channel 2: family, command, flags, request id and body. */
public class Packet extends Message
{
	public int family;
	public int command;
	public long reqId;
	public byte[] body;

	public Packet(int family, int command, byte[] body)
	{
		this(family, command, 0L, body);
	}

	public Packet(int family, int command, long reqId, byte[] body)
	{
		super(2, null);
		this.family = family;
		this.command = command;
		this.reqId = reqId;
		this.body = body;
		PacketBuilder b = new PacketBuilder();
		b.writeInt(family);
		b.writeInt(command);
		b.writeInt(0);
		b.writeLong(reqId);
		b.writeBytes(body);
		data = b.toByteArray();
	}
}
