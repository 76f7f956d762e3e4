/*
 * Acts on messages no running task claimed, choosing by SNAC family and command. Channel 4 ends
 * the session with an error code. The roster replaces the contact list and queues sign-on.
 * Presence updates change contacts, and incoming messages go into a contact's history. It writes
 * the session's entries vector, which ConfirmedRequest also edits. Read errors from short bodies
 * are swallowed, so changes made before the error stay.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/** Handles what no running task claims: login errors, roster, presence, messages, away text. */
public final class Dispatcher
{
	private final Session session;

	public Dispatcher(Session session, RequestQueue queue)
	{
		this.session = session;
	}

	public void dispatch(Message m) throws ProtocolException
	{
		// Example: data bytes 4 and 5 of 0x00 0x18 give "E24", and data under 6 bytes gives "E0";
		// the true flag makes the error fatal, and Account.handleError disconnects on fatal
		// errors.
		if (m.channel == 4)
		{
			// the server closes the connection, TLV 8 tells why
			int code = m.data.length >= 6 ? (m.data[4] & 0xFF) << 8 | (m.data[5] & 0xFF) : 0;
			throw new ProtocolException("E" + code, true);
		}
		// Other channels carry no SNAC and are ignored here.
		if (!(m instanceof Packet)) return;
		Packet p = (Packet) m;
		DataInputStream in = PacketBuilder.openStream(p.body);
		try
		{
			// Family goes in the high byte: 0x1306 is family 0x13, command 6.
			switch (p.family << 8 | p.command)
			{
				case 0x1306: roster(in); break;
				case 0x030B: online(in); break;
				case 0x030C:
				{
					MainScreen c = find(readUin(in));
					if (c != null) c.applyStatus(0xFFFF0000, 0);
					break;
				}
				case 0x0407: incoming(in); break;
				case 0x040B:
				{
					// Skips the 8-byte cookie and the 2-byte channel that HandshakeSender.build
					// writes before the UIN.
					in.skip(10);
					MainScreen c = find(readUin(in));
					in.skip(2);
					int type = in.readUnsignedShort();
					// Only types 1000 to 1004 set the away text, decoded as UTF-8.
					if (c != null && type >= 1000 && type <= 1004)
						c.setAwayMessage(new String(HandshakeSender.replyData(p), "UTF-8"));
					break;
				}
			}
		}
		catch (IOException e)
		{
		}
	}

	private static String readUin(DataInputStream in) throws IOException
	{
		// A one-byte length, then the bytes decoded with the platform charset.
		byte[] b = new byte[in.readUnsignedByte()];
		in.readFully(b);
		return new String(b);
	}

	/**
	 * Linear search; if a UIN appears twice, the first match wins.
	 */
	private MainScreen find(String uin)
	{
		Vector v = session.entries;
		for (int i = 0; i < v.size(); i++)
		{
			if (uin.equals(((MainScreen) v.elementAt(i)).getUin())) return (MainScreen) v.elementAt(i);
		}
		return null;
	}

	private MainScreen add(String uin, String alias)
	{
		// Initialized with zeros and false, then appended to the end of the list.
		MainScreen c = new MainScreen(session, alias);
		c.initialize(0, 0, uin, false);
		session.entries.addElement(c);
		return c;
	}

	/** The roster after a good login; then the sign-on sequence. */
	private void roster(DataInputStream in) throws IOException
	{
		// A new vector replaces the list, so contacts missing from the roster disappear.
		session.entries = new Vector();
		for (int n = in.readUnsignedShort(); n > 0; n--)
		{
			String uin = readUin(in);
			byte[] alias = new byte[in.readUnsignedShort()];
			in.readFully(alias);
			MainScreen c = add(uin, new String(alias, "UTF-8"));
			// Only bits 1, 4, 8 and 0x80 of the flags byte are copied to the contact.
			int flags = in.readUnsignedByte();
			c.setFlag((byte) 1, (flags & 1) != 0);
			c.setFlag((byte) 4, (flags & 4) != 0);
			c.setFlag((byte) 8, (flags & 8) != 0);
			c.setFlag((byte) 0x80, (flags & 0x80) != 0);
		}
		session.online = true;
		// Queued in this order after online is set: sign-on, capabilities, then message
		// parameters.
		session.enqueue(new PacketFactory(PacketFactory.buildSignonPacket(session)));
		session.enqueue(new PacketFactory(PacketFactory.buildCapabilities(session)));
		session.enqueue(new PacketFactory(PacketFactory.buildMessageParameters()));
		PacketFactory.sendClientInfo(session);
		AppRunner.refreshDisplay();
	}

	/** A contact's presence: status, DC address and version, times, capabilities, flags. */
	private void online(DataInputStream in) throws IOException
	{
		MainScreen c = find(readUin(in));
		in.skip(2);
		int n = in.readUnsignedShort();
		// The TLV count is read before the unknown-contact check, which returns without reading
		// the rest.
		if (c == null) return;
		// Starts from a UserInfo built from the current info; only the TLVs present below change
		// its fields.
		UserInfo u = new UserInfo(c.getInfo());
		byte[] caps = null;
		for (; n > 0; n--)
		{
			int type = in.readUnsignedShort();
			byte[] value = new byte[in.readUnsignedShort()];
			in.readFully(value);
			DataInputStream v = PacketBuilder.openStream(value);
			switch (type)
			{
				case 6: u.status = v.readInt(); break;
				case 0x0C:
					u.internalIp = v.readInt();
					u.port = v.readInt();
					v.skip(1);
					u.dcVersion = v.readUnsignedShort();
					u.cookie = v.readInt();
					break;
				case 0x0A: u.externalIp = v.readInt(); break;
				case 0x0D: caps = value; break;
				// Times are unsigned 32-bit seconds; the mask keeps values of 2^31 and above
				// positive.
				case 5: u.memberSince = v.readInt() & 0xFFFFFFFFL; break;
				case 0x0F: u.onlineTime = v.readInt() & 0xFFFFFFFFL; break;
				// Idle time arrives in minutes and is stored in seconds: 5 becomes 300.
				case 4: u.idleTime = v.readUnsignedShort() * 60L; break;
				case 0x1F: u.flags = v.readUnsignedShort(); break;
			}
		}
		c.setInfo(u);
		c.applyStatus(u.status, u.dcVersion);
		if (caps == null) return;
		c.setCapabilities(caps);
		int secure = Presence.find(caps, Capability.capSecure);
		// secure + 15 is byte 15 of the matched 16-byte id, the slot where the secure capability
		// keeps its version; -1 is passed when that id is missing.
		c.applyKey(null, secure >= 0 ? caps[secure + 15] : -1);
	}

	/** A message, or a contact request (types 4-6), from another user. */
	private void incoming(DataInputStream in) throws IOException
	{
		// Skips cookie and channel as for away replies.
		in.skip(10);
		String uin = readUin(in), text = "";
		int type = 1, flags = 0;
		// Reads TLVs to the end of the body: 2 is the text, 5 a big-endian type, 0x0E a flags
		// byte; other types are read and dropped.
		while (in.available() > 0)
		{
			int t = in.readUnsignedShort();
			byte[] value = new byte[in.readUnsignedShort()];
			in.readFully(value);
			if (t == 2) text = new String(value, "UTF-8");
			else if (t == 5) type = (value[0] & 0xFF) << 8 | (value[1] & 0xFF);
			else if (t == 0x0E) flags = value[0];
		}
		MainScreen c = find(uin);
		// A message from an unknown UIN adds a contact with no alias and flag 0x100 set.
		if (c == null)
		{
			c = add(uin, "");
			c.set(0x100, true);
		}
		// Any other type puts the text for key "w" plus the type in front, e.g. "w4" for type 4.
		if (type != 1) text = Texts.get("w" + type) + " " + text;
		c.getHistory().add(new TextMessage(uin, session, PacketBuilder.newMessageId(), text,
			type == 1 && (flags & 1) != 0));
		c.setMarked(true);
		Notifier.notifyChange();
	}
}
