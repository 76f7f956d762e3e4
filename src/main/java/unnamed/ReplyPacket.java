/*
 * Reads the meta reply's type at body offset 10 and exposes the bytes that follow it.
 */
package unnamed;

/** Meta reply (SNAC 0x15/3); subtype is the meta reply type, e.g. 2010. */
public final class ReplyPacket extends Packet
{
	public int subtype;
	private int offset;

	public ReplyPacket(long reqId, byte[] body)
	{
		super(0x15, 3, reqId, body);
		// TLV 1 header (4), chunk length (2), uin (4), then the type
		offset = 10;
		// Little-endian: bytes 0xDA, 0x07 give 0x07DA, which is 2010.
		subtype = (body[offset] & 0xFF) | (body[offset + 1] & 0xFF) << 8;
		// Skips the type and two more bytes, so getBody starts at byte 14.
		offset += 4;
	}

	public byte[] getBody()
	{
		byte[] b = new byte[body.length - offset];
		System.arraycopy(body, offset, b, 0, b.length);
		return b;
	}
}
