/*
 * show queues run through callSerially, which shows the alert over whatever screen is current at
 * that moment; dismissing the alert returns to that screen.
 */
package unnamed;

import javax.microedition.lcdui.Alert;

/** A message for the user over the current screen, once screen changes asked before it are done. */
public final class Notice extends Alert implements Runnable
{
	public Notice(String title, String text)
	{
		super(Texts.get(title), text, null, null);
		setTimeout(FOREVER);
	}

	public void show()
	{
		Screens.getInstance().display.callSerially(this);
	}

	public void run()
	{
		Screens s = Screens.getInstance();
		s.display.setCurrent(this, s.current());
	}
}
