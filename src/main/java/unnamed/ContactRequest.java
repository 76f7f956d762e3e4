/*
 * Packs the arguments into a SNAC body with request id 0: the UIN with a one-byte length, a
 * big-endian u16 weight, a flag byte, and UTF-8 text with a u16 length.
 */
package unnamed;

/** A request about a contact (SNAC 0x13/0x18): UIN, weight, flag and text. */
public final class ContactRequest extends Packet
{
	public ContactRequest(Session session, int weight, String uin, boolean flag, String text)
	{
		super(0x13, 0x18, build(weight, uin, flag, text));
	}

	private static byte[] build(int weight, String uin, boolean flag, String text)
	{
		PacketBuilder b = new PacketBuilder();
		b.writeUin(uin);
		b.writeInt(weight);
		b.addByte(flag ? 1 : 0);
		b.writeString(text);
		return b.toByteArray();
	}
}
