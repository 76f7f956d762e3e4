/*
 * An output stream with writers for big-endian values (the BE methods and their write aliases),
 * little-endian values, length-prefixed strings and TLVs; toByteArray returns the result. Static
 * helpers read and patch raw arrays, read little-endian fields from streams, hand out message ids,
 * and format dates, durations and HTML text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/** Builds packet bodies; u16/u32 in either byte order, strings, TLVs. */
public final class PacketBuilder extends ByteArrayOutputStream
{
	/**
	 * Seeded from the clock and cut to 30 bits, below the 31-bit mask of newMessageId.
	 */
	private static long lastId = System.currentTimeMillis() & 0x3FFFFFFFL;

	public void addByte(int v)
	{
		write(v);
	}

	/** u16 big-endian. */
	public void addWordBE(int v)
	{
		// Only the low byte of each write is kept, so values over 0xFFFF are cut: 0x12345 writes
		// 23 45.
		write(v >> 8);
		write(v);
	}

	public void writeInt(int v)
	{
		addWordBE(v);
	}

	public void writeWord(int v)
	{
		addWordBE(v);
	}

	/** u32 big-endian. */
	public void addDwordBE(long v)
	{
		// High word first: 0x01020304 gives 01 02 03 04.
		addWordBE((int) (v >> 16));
		addWordBE((int) v);
	}

	public void writeLong(long v)
	{
		addDwordBE(v);
	}

	/** u16 little-endian. */
	public void addWordLE(int v)
	{
		write(v);
		write(v >> 8);
	}

	public void writeShort(int v)
	{
		addWordLE(v);
	}

	/** u32 little-endian. */
	public void addDwordLE(long v)
	{
		// Low word first: 0x01020304 gives 04 03 02 01.
		addWordLE((int) v);
		addWordLE((int) (v >> 16));
	}

	public void writeId(long v)
	{
		addDwordLE(v);
	}

	public void addDwordOrdered(long v, boolean bigEndian)
	{
		if (bigEndian) addDwordBE(v); else addDwordLE(v);
	}

	public void addBytes(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void writeBytes(byte[] b)
	{
		addBytes(b);
	}

	/** u8 length + ASCII. */
	public void writeUin(String uin)
	{
		byte[] b = TextUtil.toBytes(uin);
		// The length is a single byte, so UINs must be shorter than 256 bytes.
		write(b.length);
		addBytes(b);
	}

	/** u16 big-endian length + UTF-8. */
	public void writeString(String s)
	{
		byte[] b = TextUtil.toUtf8(s);
		addWordBE(b.length);
		addBytes(b);
	}

	public void writeTlvBytes(int type, byte[] value)
	{
		addWordBE(type);
		addWordBE(value.length);
		addBytes(value);
	}

	public void writeTlvInt(int type, int value)
	{
		// A two-byte big-endian value: 1000 gives 03 E8.
		writeTlvBytes(type, new byte[] { (byte) (value >> 8), (byte) value });
	}

	public void writeTlvLong(int type, long value)
	{
		addWordBE(type);
		addWordBE(4);
		addDwordBE(value);
	}

	public static int readByte(byte[] data, int offset)
	{
		// Signed: a 0xFF byte reads as -1.
		return data[offset];
	}

	/** u32 big-endian. */
	public static long readDword(byte[] data, int offset)
	{
		long v = 0;
		for (int i = 0; i < 4; i++)
		{
			// Example: 12 34 56 78 gives 0x12345678.
			v = v << 8 | (data[offset + i] & 0xFF);
		}
		return v;
	}

	public static void writeByteAt(byte[] data, int offset, byte value)
	{
		data[offset] = value;
	}

	/** u32 big-endian at offset. */
	public static void writeLongAt(byte[] data, int offset, long value)
	{
		// Fills from the last byte back: 0x0A0B0C0D at offset 31 puts 0A 0B 0C 0D into bytes 31 to
		// 34.
		for (int i = 3; i >= 0; i--, value >>= 8)
		{
			data[offset + i] = (byte) value;
		}
	}

	/** Sets or clears bit number `bit`, counted from the byte at offset. */
	public static void setFlagAt(byte[] data, int offset, int bit, boolean on)
	{
		// Example: bit 10 is mask 4 in the byte at offset + 1.
		int mask = 1 << (bit & 7);
		offset += bit >> 3;
		data[offset] = (byte) (on ? data[offset] | mask : data[offset] & ~mask);
	}

	public static DataInputStream openStream(byte[] data)
	{
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/** u16 little-endian. */
	public static int readInt(DataInputStream in) throws IOException
	{
		int lo = in.readUnsignedByte();
		// Low byte first: 34 12 gives 0x1234.
		return lo | in.readUnsignedByte() << 8;
	}

	/** u16 little-endian length, the bytes, a trailing zero dropped. */
	public static String readString(DataInputStream in) throws IOException
	{
		byte[] b = new byte[readInt(in)];
		in.readFully(b);
		int n = b.length;
		// Only one trailing zero is dropped.
		if (n > 0 && b[n - 1] == 0) n--;
		return new String(b, 0, n, "UTF-8");
	}

	public static synchronized long newMessageId()
	{
		// Masked to 31 bits so ids stay positive; synchronized so concurrent callers get distinct
		// ids.
		return lastId = (lastId + 1) & 0x7FFFFFFFL;
	}

	public static long parseLong(String s, long value)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			// Null or non-numeric input returns the given default.
			return value;
		}
	}

	private static String two(int v)
	{
		return (v < 10 ? "0" : "") + v;
	}

	/** Seconds since the epoch as YYYY-MM-DD, with HH:MM when asked. */
	public static String formatDate(long seconds, boolean withTime)
	{
		Calendar c = Calendar.getInstance();
		// Uses the device's default time zone.
		c.setTime(new Date(seconds * 1000));
		// Calendar.MONTH counts from 0, hence the + 1.
		String s = c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-"
			+ two(c.get(Calendar.DAY_OF_MONTH));
		return withTime ? s + " " + two(c.get(Calendar.HOUR_OF_DAY)) + ":"
			+ two(c.get(Calendar.MINUTE)) : s;
	}

	/** Seconds as [Nd ]H:MM:SS. */
	public static String formatDuration(long seconds)
	{
		long d = seconds / 86400;
		// Example: 90061 seconds gives "1d 1:01:01".
		return (d > 0 ? d + "d " : "") + seconds / 3600 % 24 + ":" + two((int) (seconds / 60 % 60))
			+ ":" + two((int) (seconds % 60));
	}

	public static String htmlEscape(String s)
	{
		StringBuffer b = new StringBuffer();
		s = TextUtil.normalize(s);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int k = "&<>\"".indexOf(c);
			// Only &, <, > and the double quote are replaced, after the text is normalized.
			b.append(k < 0 ? String.valueOf(c) : new String[] { "&amp;", "&lt;", "&gt;", "&quot;" }[k]);
		}
		return b.toString();
	}
}
