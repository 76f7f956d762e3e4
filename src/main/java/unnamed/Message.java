/*
 * Packet sets channel 2 and fills data with the SNAC bytes; Dispatcher reads data from channel 4
 * messages.
 */
package unnamed;

/** What Transport sends and receives: a FLAP channel and its payload. */
public class Message
{
	public int channel;
	public byte[] data;

	public Message(int channel, byte[] data)
	{
		this.channel = channel;
		this.data = data;
	}
}
