/*
 * Each state is its own object: select returns NONE, keeps the current object, or makes a new one,
 * so callers must replace their reference. Only the fingerprint is changed later, and only once a
 * key is held.
 */
package unnamed;

/** End-to-end encryption with a contact: a version, and the contact's key once it came. */
public final class Encryption
{
	public static final Encryption NONE = new Encryption((byte) -1, null);
	private static final Icon icons = Icon.strip(2, 7);
	private final byte version;
	private final byte[] key;
	private String fingerprint = "";

	private Encryption(byte version, byte[] key)
	{
		this.version = version;
		this.key = key;
	}

	/** keyID < 0: none; no key: available, keeping a key of the same version; key: keyed. */
	public static Encryption select(Encryption current, byte[] key, byte keyID)
	{
		if (keyID < 0) return NONE;
		// Example: a version 3 state with or without a key, given select(current, null, 3), is
		// returned as is; select(current, null, 4) returns a new keyless version 4.
		if (key == null && current.version == keyID) return current;
		return new Encryption(keyID, key);
	}

	public boolean isAvailable()
	{
		return this != NONE;
	}

	public boolean isKeyUpdated()
	{
		return key != null;
	}

	public Icon getIcon()
	{
		// Frame 0 when encryption is only available, frame 1 once a key is held.
		return this == NONE ? null : icons.getFrame(key == null ? 0 : 1);
	}

	public String getName()
	{
		return Texts.get("k4") + " " + version;
	}

	public String getFingerprint()
	{
		return fingerprint;
	}

	/** FNV-1a over the UINs given and the key, as four groups of four hex digits. */
	public void updateFingerprint(String local, String remote)
	{
		if (key == null) return;
		// Hashed in the order local, key, remote, so swapping the two UINs gives a different
		// fingerprint.
		byte[][] parts = { TextUtil.toBytes(local), key, TextUtil.toBytes(remote) };
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < 3; i++)
		{
			for (int k = 0; k < parts[i].length; k++)
			{
				// Each byte is XORed in, then the 64-bit product wraps around as FNV-1a expects.
				h = (h ^ (parts[i][k] & 0xFF)) * 0x100000001b3L;
			}
		}
		StringBuffer b = new StringBuffer();
		// Sixteen nibbles from the top; a space follows the 4th, 8th and 12th, giving four groups
		// of four.
		for (int i = 60; i >= 0; i -= 4)
		{
			b.append("0123456789ABCDEF".charAt((int) (h >>> i) & 15));
			if (i % 16 == 0 && i > 0) b.append(' ');
		}
		fingerprint = b.toString();
	}
}
