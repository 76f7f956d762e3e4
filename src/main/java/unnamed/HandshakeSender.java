/*
 * A queue task: start sends the message that build makes, and handle matches replies whose request
 * id is the message id. The task ends through isComplete or isTimedOut. Text finishes on the 0x0C
 * ack. A file also needs a 0x0B reply, which posts a FileTransferTask and shows its status.
 * KeyExchange reuses build and replyData.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sends a message (SNAC 4/6, request id = message id) and is done on the server's ack. A file
 * (Bridge) waits for the peer's accept, then starts its FileTransferTask.
 */
public final class HandshakeSender extends ProtocolHandler
{
	private final Channel message;
	private final long started = System.currentTimeMillis();
	private boolean acked, accepted, cancelled;

	public HandshakeSender(Channel msg)
	{
		message = msg;
	}

	/** The 4/6 body: cookie, channel (1 text, 2 typed), UIN, TLVs 2 text, 5 type, 0x2711 file. */
	static Packet build(long id, int type, Socket contact, String text)
	{
		PacketBuilder b = new PacketBuilder();
		b.writeLong(0);
		b.writeLong(id);
		// Plain text uses channel 1; every other type uses channel 2.
		b.writeInt(type == 1 ? 1 : 2);
		b.writeUin(contact.getUin());
		b.writeTlvBytes(2, TextUtil.toUtf8(text));
		b.writeTlvInt(5, type);
		// Name and size come from Bridge's static fields, so the Bridge must be constructed before
		// this runs.
		if (type == 26)
		{
			PacketBuilder f = new PacketBuilder();
			f.writeString(Bridge.fileName);
			f.writeLong(Bridge.fileSize);
			b.writeTlvBytes(0x2711, f.toByteArray());
		}
		return new Packet(4, 6, id, b.toByteArray());
	}

	/** The data of a 4/0x0B reply: after cookie, channel, UIN, reason and type. */
	static byte[] replyData(Packet p) throws IOException
	{
		DataInputStream in = PacketBuilder.openStream(p.body);
		in.skip(10);
		// After the 10-byte cookie and channel, skips the UIN and its length byte plus 4 more
		// bytes, then reads a block with a u16 length.
		in.skip(in.readUnsignedByte() + 4);
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return b;
	}

	public void start() throws ProtocolException
	{
		// Any Channel other than a Bridge is cast to TextMessage here.
		dispatch(build(message.id, message.type, message.contact, message instanceof Bridge
			? ((Bridge) message).description : ((TextMessage) message).text));
	}

	public boolean handle(Message m)
	{
		if (!(m instanceof Packet) || ((Packet) m).reqId != message.id) return false;
		int c = ((Packet) m).command;
		if (c == 0x0C)
		{
			acked = true;
		}
		else if (c == 0x0B && message instanceof Bridge && !accepted)
		{
			FileTransferTask t = new FileTransferTask();
			((Session) context).post(t);
			StatusDisplay.show("S0", t);
			accepted = true;
		}
		else
		{
			// Other commands stay unclaimed, so Dispatcher still gets them.
			return false;
		}
		return true;
	}

	public boolean isComplete()
	{
		return acked && (accepted || !(message instanceof Bridge));
	}

	public boolean isTimedOut()
	{
		// A cancel counts as a timeout.
		return cancelled || started + 30000 < System.currentTimeMillis();
	}

	/** Cancel (event 2) while waiting for the peer. */
	public void onEvent(int event)
	{
		if (event != 2) return;
		cancelled = true;
		Screens.goBack();
	}
}
