/*
 * Builds the keepalive message: channel 5 with a zero-length body and nothing else.
 */
package unnamed;

/** Keepalive: an empty frame on channel 5. */
public final class PingPacket extends Message
{
	public PingPacket()
	{
		super(5, new byte[0]);
	}
}
