/*
 * Recognises text smileys and turns one into a text run drawn as its icon frame.
 */
package unnamed;

/** Text smileys shown as icons. */
public final class Smileys
{
	private static final String[] codes = { ":-)", ":)", ":-(", ";-)", ":-D", ":-P" };
	private static final Icon icons = Icon.strip(codes.length, 5);

	/** Smileys can be drawn where the display has colours. */
	public static boolean isEnabled()
	{
		return Screens.getInstance().display.isColor();
	}

	/** The smiley whose text starts at i, or -1. */
	public static int findAt(String text, int i)
	{
		// The first code in array order that matches at i wins. The frame index equals the code's
		// index, so the icon strip must follow the same order.
		for (int k = 0; k < codes.length; k++)
		{
			if (text.startsWith(codes[k], i)) return k;
		}
		return -1;
	}

	public static TextRun get(int i)
	{
		TextRun r = new TextRun(codes[i], (byte) 0, (byte) 0);
		r.icon = icons.getFrame(i);
		r.width = r.icon.frameWidth;
		return r;
	}
}
