/*
 * Each length counts what follows it: with a 4-byte head and a 6-byte body, the outer length is 20
 * and the inner one 18. All meta packets share one sequence counter.
 */
package unnamed;

/** Meta request (SNAC 0x15/2): TLV 1 holding a little-endian header, head and body. */
public final class MetaPacket extends Packet
{
	private static int sequence = 0;

	public MetaPacket(long uin, int type, byte[] head, byte[] body)
	{
		super(0x15, 2, build(uin, type, head, body));
	}

	private static byte[] build(long uin, int type, byte[] head, byte[] body)
	{
		PacketBuilder b = new PacketBuilder();
		b.writeInt(1);
		b.writeInt(10 + head.length + body.length);
		b.writeShort(8 + head.length + body.length);
		b.writeId(uin);
		b.writeShort(type);
		b.writeShort(++sequence);
		b.writeBytes(head);
		b.writeBytes(body);
		return b.toByteArray();
	}
}
