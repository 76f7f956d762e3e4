/*
 * Keeps every setting in one static table keyed by number and filled on first access. Defaults
 * come first from the settings.txt resource, then the saved record's entries overwrite them.
 * Setters change only the table; save writes the whole table back as record 1, in the same format
 * load reads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Settings by number: defaults from /settings.txt, overridden by what is saved in the record
 * store. Values are strings, or byte blocks.
 */
public final class Settings
{
	private static Hashtable values;

	/** Reads the defaults, then the saved values. */
	public static synchronized void load()
	{
		values = new Hashtable();
		try
		{
			InputStream in = Settings.class.getResourceAsStream("/settings.txt");
			StringBuffer line = new StringBuffer();
			// The loop runs once more with c = -1, so a last line without a newline is still
			// parsed.
			for (int c = 0; c >= 0; )
			{
				c = in.read();
				if (c >= 0 && c != '\n')
				{
					line.append((char) c);
					continue;
				}
				String s = line.toString().trim();
				line.setLength(0);
				int eq = s.indexOf('=');
				// Skips blank lines, lines with no key before '=', and lines starting with '#'.
				if (eq > 0 && s.charAt(0) != '#')
				{
					values.put(new Integer(Integer.parseInt(s.substring(0, eq).trim())),
						s.substring(eq + 1).trim());
				}
			}
			in.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNumRecords() > 0)
			{
				DataInputStream in = PacketBuilder.openStream(rs.getRecord(1));
				// Record format: an entry count, then per entry the id, a flag for bytes, then
				// either a length and the bytes or a UTF string.
				for (int n = in.readInt(); n > 0; n--)
				{
					Integer id = new Integer(in.readInt());
					if (in.readBoolean())
					{
						byte[] b = new byte[in.readInt()];
						in.readFully(b);
						values.put(id, b);
					}
					else
					{
						values.put(id, in.readUTF());
					}
				}
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	private static Object get(int id)
	{
		// Loads the table on first use. The put methods call get first so the table exists before
		// they write to it.
		if (values == null) load();
		return values.get(new Integer(id));
	}

	public static String getString(int id)
	{
		Object v = get(id);
		return v instanceof String ? (String) v : null;
	}

	public static int getInt(int id)
	{
		return (int) PacketBuilder.parseLong(getString(id), 0);
	}

	public static boolean isEnabled(int id)
	{
		// Any nonzero number counts as on.
		return getInt(id) != 0;
	}

	public static boolean getFlag(int id)
	{
		return isEnabled(id);
	}

	public static byte[] loadBytes(int id)
	{
		Object v = get(id);
		return v instanceof byte[] ? (byte[]) v : null;
	}

	public static void putString(int id, String value)
	{
		get(id);
		values.put(new Integer(id), TextUtil.normalize(value));
	}

	public static void putInt(int id, int value)
	{
		putString(id, String.valueOf(value));
	}

	public static void putBytes(int id, byte[] value)
	{
		get(id);
		values.put(new Integer(id), value);
	}

	/** Writes every value to the record store. */
	public static synchronized void save()
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(out);
			os.writeInt(values.size());
			for (Enumeration e = values.keys(); e.hasMoreElements(); )
			{
				Integer id = (Integer) e.nextElement();
				Object v = values.get(id);
				os.writeInt(id.intValue());
				os.writeBoolean(v instanceof byte[]);
				if (v instanceof byte[])
				{
					os.writeInt(((byte[]) v).length);
					os.write((byte[]) v);
				}
				else
				{
					os.writeUTF((String) v);
				}
			}
			byte[] b = out.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			// The first save adds record 1, and later saves overwrite it.
			if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
			else rs.setRecord(1, b, 0, b.length);
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
}
