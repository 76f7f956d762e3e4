/*
 * Vibrates for 200 milliseconds, then repaints the screen and contact list.
 */
package unnamed;

/** Tells the user that something arrived. */
public final class Notifier
{
	public static void notifyChange()
	{
		Screens.getInstance().display.vibrate(200);
		AppRunner.refreshDisplay();
	}
}
