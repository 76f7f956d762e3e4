/*
 * Maps a raw status word to a PresenceBase code and keeps the contact's capability blocks and away
 * text. update replaces a Presence when the status changes and carries the capabilities over. The
 * shared OFFLINE instance ignores the setters, so it is never altered.
 */
package unnamed;

/** A contact's presence: status word, capabilities and away text. */
public final class Presence extends PresenceBase
{
	public static final Presence OFFLINE = new Presence(0xFFFF0000);
	private static final Icon clientIcons = Icon.strip(2, 6);
	private final int status;
	private byte[] caps;
	private String awayMessage;
	private boolean requested;

	private Presence(int status)
	{
		this.status = status;
		int s = status & 0xFFFF;
		// A high half of 0xFFFF means offline. Otherwise the first set bit in this order wins:
		// 0x100, 0x20, 2, 0x10, 4, then bit 1. Example: 0x0003 has bits 1 and 2 set and gives 4.
		code = (byte) ((status >>> 16) == 0xFFFF ? 7 : (s & 0x100) != 0 ? 6 : (s & 0x20) != 0 ? 5
			: (s & 2) != 0 ? 4 : (s & 0x10) != 0 ? 3 : (s & 4) != 0 ? 2 : s & 1);
	}

	/** The presence for a new status word; OFFLINE itself is never changed. */
	public static Presence update(Presence old, int status, int protocol)
	{
		if ((status >>> 16) == 0xFFFF) return OFFLINE;
		// The same status keeps the old object along with its away text; a new object gets the
		// caps only.
		if (old != OFFLINE && old.status == status) return old;
		Presence p = new Presence(status);
		if (old != OFFLINE) p.caps = old.caps;
		return p;
	}

	/** Offset of capability c in caps (its last byte may differ), or -1. */
	static int find(byte[] caps, Capability c)
	{
		byte[] b = c.getBytes();
		// Only whole 16-byte blocks are checked: for 40 bytes that means offsets 0 and 16.
		for (int i = 0; caps != null && i + 16 <= caps.length; i += 16)
		{
			int k = 0;
			while (k < 15 && caps[i + k] == b[k]) k++;
			if (k == 15) return i;
		}
		return -1;
	}

	public boolean hasClientIcon()
	{
		return caps != null && caps.length > 0;
	}

	/** Frame 1 for a client with the secure capability, frame 0 for others. */
	public Icon getClientIcon()
	{
		return hasClientIcon() ? clientIcons.getFrame(find(caps, Capability.capSecure) < 0 ? 0 : 1) : null;
	}

	public String getDetails()
	{
		return TextUtil.normalize(awayMessage);
	}

	public void setCapabilities(byte[] caps)
	{
		if (this != OFFLINE) this.caps = caps;
	}

	public void setAwayMessage(String message)
	{
		if (this == OFFLINE) return;
		awayMessage = message;
		requested = true;
	}

	/** Status bits: 1 away, 2 DND, 4 N/A, 0x10 occupied, 0x20 free for chat. */
	public boolean hasCapability(int bit)
	{
		// This tests the status word, not caps.
		return (status & bit) != 0;
	}

	public boolean awayMessageRequested()
	{
		return requested;
	}
}
