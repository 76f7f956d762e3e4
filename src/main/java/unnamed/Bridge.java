/*
 * Reads the whole file into memory in the constructor and keeps it in static fields.
 * HandshakeSender uses the name and size to describe the file, and getBlock cuts it into numbered
 * blocks of 2048 bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/** A file to send (message type 26); one at a time, so its name, size and bytes are static. */
public final class Bridge extends Channel
{
	public static String fileName;
	public static int fileSize;
	private static byte[] file;
	public final String description;

	public Bridge(Account account, Socket contact, String name, String description,
		InputStream stream, int size)
		{
		super(PacketBuilder.newMessageId(), account, contact, 26);
		this.description = description;
		byte[] b = new byte[size];
		try
		{
			new DataInputStream(stream).readFully(b);
			stream.close();
		}
		catch (Exception e)
		{
			// Read errors become unchecked, so the constructor needs no throws clause; the static
			// fields then still hold the previous file.
			throw new RuntimeException(e.toString());
		}
		file = b;
		fileName = name;
		fileSize = size;
	}

	/** Block n: byte 6, then up to 2048 bytes of the file from n * 2048. */
	public static byte[] getBlock(int n)
	{
		// Example: a size of 5000 gives blocks 0, 1 and 2 of 2048, 2048 and 904 bytes.
		int from = n * 2048, length = Math.max(0, Math.min(2048, fileSize - from));
		byte[] b = new byte[length + 1];
		b[0] = 6;
		System.arraycopy(file, from, b, 1, length);
		return b;
	}
}
