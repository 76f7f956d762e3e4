/*
 * Builds 16-byte capability ids that differ only in byte 2, with shared constants for the known
 * ones; OptionList fills byte 15 of a fresh instance.
 */
package unnamed;

/** A 16-byte capability id. */
public final class Capability
{
	public static final Capability capBasic = new Capability(1), capAim = new Capability(2),
		capUtf = new Capability(3), capTyping = new Capability(4), capIcon = new Capability(5),
		capServer = new Capability(6), capMood = new Capability(7), capSecure = new Capability(8);

	private final byte[] bytes;

	/** Ids differ in byte 2; byte 15 is free for a version (the secure slot uses it). */
	public Capability(int n)
	{
		bytes = new byte[] { 0x09, 0x46, (byte) n, 0, 0x4C, 0x7F, 0x11, (byte) 0xD1,
			(byte) 0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0, 0 };
	}

	public byte[] getBytes()
	{
		// Returns the array itself, so writing to it changes this capability.
		return bytes;
	}
}
