/*
 * Starts the app once: loads settings, creates the session and screens, then either connects with
 * stored settings 1 and 2 or first asks for them in a form. Confirming the form saves both values
 * and connects, and any command closes the form first.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: loads the settings, shows the contact list, asks for UIN and password, connects. */
public final class AppRunner extends MIDlet implements CommandListener
{
	private Session session;
	EditForm login;

	protected void startApp()
	{
		// startApp can run again after a pause; this guard keeps a single session.
		if (session != null) return;
		Settings.load();
		session = new Session();
		new Screens(this, session);
		// Either setting empty means the form is shown instead of connecting, since a connection
		// needs both.
		if (TextUtil.isEmpty(Settings.getString(1)) || TextUtil.isEmpty(Settings.getString(2)))
		{
			login = new EditForm("L", "g2", "r", this);
			login.addField(1, "i3", "", 16, TextField.NUMERIC);
			login.addField(2, "P", "", 32, TextField.PASSWORD);
			login.show();
		}
		else
		{
			session.connect();
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		// Goes back before the command check, so Cancel also closes the form.
		Screens.goBack();
		if (c != login.okCommand) return;
		Settings.putString(1, login.getField(1));
		Settings.putString(2, login.getField(2));
		Settings.save();
		session.connect();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		session.disconnect();
	}

	/** Repaints what is on screen and the contact list. */
	public static void refreshDisplay()
	{
		if (Screens.getInstance() != null) Screens.getInstance().refresh();
	}
}
