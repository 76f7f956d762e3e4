/*
 * Holds the raw bytes of one frame; the array is stored as given.
 */
package unnamed;

/** One frame of the direct connection. */
public final class PacketData
{
	public byte[] data;

	public PacketData(byte[] data)
	{
		this.data = data;
	}
}
