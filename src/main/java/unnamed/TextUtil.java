/*
 * String helpers that treat null as an empty string: byte encodings for sending, and cleanup of
 * text before layout.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class TextUtil
{
	/** One byte per character (the low 8 bits). */
	public static byte[] toBytes(String s)
	{
		s = normalize(s);
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
		{
			// Only the low 8 bits survive: the char 0x00E9 becomes the single byte 0xE9, and
			// higher chars lose their upper byte.
			b[i] = (byte) s.charAt(i);
		}
		return b;
	}

	public static byte[] toUtf8(String s)
	{
		try
		{
			return normalize(s).getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return toBytes(s);
		}
	}

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/** null becomes "". */
	public static String normalize(String s)
	{
		return s == null ? "" : s;
	}

	/** Text ready for layout: line ends become '\n', tabs become spaces. */
	public static String prepare(String s)
	{
		StringBuffer b = new StringBuffer();
		s = normalize(s);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\r')
			{
				// A "\r\n" pair keeps only the '\n', and a lone '\r' becomes '\n'; for example
				// "a\r\nb\tc" becomes "a\nb c".
				if (i + 1 < s.length() && s.charAt(i + 1) == '\n') continue;
				c = '\n';
			}
			b.append(c == '\t' ? ' ' : c);
		}
		return b.toString();
	}
}
