/*
 * Holds the chosen status index, used for the title and description keys, and the mood loaded from
 * setting 92 when the object is constructed.
 */
package unnamed;

/** The moods; index -1 is no mood. */
public final class OptionList
{
	private static final int COUNT = 8;
	private byte selected = -1;
	private byte mood = (byte) Settings.getInt(92);

	public static int count()
	{
		return COUNT;
	}

	public void select(byte i)
	{
		selected = i;
	}

	public String getTitle()
	{
		return Texts.get("o" + selected);
	}

	public String getDescription()
	{
		return Texts.get("d" + selected);
	}

	public int getMoodIndex()
	{
		return mood;
	}

	public void setMoodIndex(byte i)
	{
		mood = i;
	}

	/** The mood's own capability: capMood's id with the mood number in byte 15. */
	public Capability getCustomCapability()
	{
		if (mood < 0) return null;
		Capability c = new Capability(7);
		// Byte 15 holds mood + 1, so mood 0 gives 1; using a fresh Capability leaves the shared
		// capMood unchanged.
		c.getBytes()[15] = (byte) (mood + 1);
		return c;
	}
}
