/*
 * Turns a status code into its icon frame, its text key ("s" plus the code), and whether it counts
 * as available.
 */
package unnamed;

/** A status: 0 online, 1 away, 2 N/A, 3 occupied, 4 DND, 5 free for chat, 6 invisible, 7 offline. */
public class PresenceBase
{
	private static final Icon icons = Icon.strip(8, 2);
	public byte code;

	public Icon getIcon()
	{
		return icons.getFrame(code);
	}

	public String getText()
	{
		return Texts.get("s" + code);
	}

	public boolean isAvailable()
	{
		return code == 0 || code == 5;
	}
}
