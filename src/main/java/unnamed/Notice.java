package unnamed;

import javax.microedition.lcdui.Alert;

/** A message for the user over the current screen. */
public final class Notice extends Alert
{
	public Notice(String title, String text)
	{
		super(Texts.get(title), text, null, null);
		setTimeout(FOREVER);
	}

	public void show()
	{
		Screens s = Screens.getInstance();
		s.display.setCurrent(this, s.current());
	}
}
