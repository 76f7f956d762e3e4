/*
 * Sends and reads FLAP frames over one stream connection to the host:port in setting 3. attach
 * must succeed before send, receive or available do any work. Any I/O failure closes the
 * connection and clears connected, so the caller sees isConnected turn false and gets a
 * ProtocolException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/** The connection to the server: FLAP frames over a socket (setting 3 is host:port). */
public final class Transport
{
	private final String scheme;
	private StreamConnection socket;
	private DataInputStream in;
	private OutputStream out;
	private int sequence;
	private boolean connected;

	private Transport(String scheme)
	{
		this.scheme = scheme;
	}

	/** Type 0 is a plain socket, 1 the same over SSL. */
	public static Transport create(int type)
	{
		return new Transport(type == 1 ? "ssl://" : "socket://");
	}

	/** Opens the connection for the queue. */
	public void attach(RequestQueue queue)
	{
		try
		{
			// If opening the connection or either stream fails, close runs and connected stays
			// false; the caller gets no exception.
			socket = (StreamConnection) Connector.open(scheme + Settings.getString(3));
			in = socket.openDataInputStream();
			out = socket.openOutputStream();
			connected = true;
		}
		catch (Exception e)
		{
			close();
		}
	}

	public synchronized void send(Message m) throws ProtocolException
	{
		if (!connected) throw new ProtocolException("E1", false);
		try
		{
			PacketBuilder b = new PacketBuilder();
			b.addByte(0x2A);
			b.addByte(m.channel);
			// The pre-increment gives the first frame sequence 1. Because the method is
			// synchronized, concurrent senders cannot interleave counter updates or frame bytes.
			b.addWordBE(++sequence);
			b.addWordBE(m.data.length);
			b.addBytes(m.data);
			out.write(b.toByteArray());
			out.flush();
		}
		catch (IOException e)
		{
			close();
			throw new ProtocolException("E1", true);
		}
	}

	/** Reads one frame: a Packet on channel 2 (a ReplyPacket for 0x15/3), else a Message. */
	public Message receive() throws ProtocolException
	{
		try
		{
			// The header's marker byte and sequence number are read and dropped; only the channel
			// and the length are used.
			in.readUnsignedByte();
			int channel = in.readUnsignedByte();
			in.readUnsignedShort();
			byte[] data = new byte[in.readUnsignedShort()];
			in.readFully(data);
			if (channel != 2) return new Message(channel, data);
			// Channel-2 data begins with a 10-byte header: family, command, a skipped word, then a
			// 32-bit request id. The body is everything after it.
			byte[] body = new byte[data.length - 10];
			System.arraycopy(data, 10, body, 0, body.length);
			DataInputStream h = PacketBuilder.openStream(data);
			int family = h.readUnsignedShort(), command = h.readUnsignedShort();
			h.readUnsignedShort();
			// The mask reads the id as unsigned, so the bytes FF FF FF FF give 4294967295 rather
			// than -1.
			long reqId = h.readInt() & 0xFFFFFFFFL;
			return family == 0x15 && command == 3 ? new ReplyPacket(reqId, body)
				: new Packet(family, command, reqId, body);
		}
		catch (IOException e)
		{
			close();
			throw new ProtocolException("E1", true);
		}
	}

	public int available()
	{
		try
		{
			return connected ? in.available() : 0;
		}
		catch (IOException e)
		{
			close();
			return 0;
		}
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void close()
	{
		connected = false;
		try
		{
			socket.close();
		}
		catch (Exception e)
		{
		}
	}
}
