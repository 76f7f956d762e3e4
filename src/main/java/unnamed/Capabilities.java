/*
 * Maps a client identity number to the capability ids it implies, and stamps an identity into the
 * sign-on template. The shared registry instance, id 0, is the only one created.
 */
package unnamed;

import java.util.Vector;

/** Client identities: 0 is this program, 1 a plain client with basic and UTF-8 text only. */
public final class Capabilities
{
	public static final Capabilities registry = new Capabilities(0);

	private final int id;

	private Capabilities(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	/** Adds the capabilities of identity `version`; false for the program's own id 0. */
	public boolean contains(Vector caps, int version)
	{
		// Any identity other than 1 leaves caps unchanged.
		if (version != 1) return false;
		caps.addElement(Capability.capBasic);
		caps.addElement(Capability.capUtf);
		return true;
	}

	/** Writes the identity into the sign-on DC info's features dword. */
	public void writeVersion(byte[] template, int version)
	{
		// Overwrites bytes 31 to 34 big-endian, so the template must be at least 35 bytes long.
		PacketBuilder.writeLongAt(template, 31, version);
	}
}
