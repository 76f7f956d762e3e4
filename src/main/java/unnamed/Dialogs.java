/*
 * Only one dialog is active at a time. confirm builds the form, stores the asker and id, and shows
 * it. The asker's listener then calls isConfirmation with its own id to tell its question from
 * others.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Yes/no questions: yes goes to the asker, no goes back. */
public final class Dialogs implements CommandListener
{
	static final Dialogs instance = new Dialogs();
	final Command yes = new Command(Texts.get("g2"), Command.OK, 1);
	final Command no = new Command(Texts.get("r"), Command.CANCEL, 2);
	/**
	 * Overwritten by each confirm, so a second question asked before the first is answered takes
	 * over both the asker and the id.
	 */
	private CommandListener asker;
	private int id;

	public static void confirm(String title, String text, CommandListener listener, int id)
	{
		Form f = new Form(title);
		f.append(text);
		f.addCommand(instance.yes);
		f.addCommand(instance.no);
		f.setCommandListener(instance);
		instance.asker = listener;
		instance.id = id;
		Screens.getInstance().show(f);
	}

	public static boolean isConfirmation(Command c, int id)
	{
		return c == instance.yes && id == instance.id;
	}

	/** A display without colours gets the shorter menus. */
	public static boolean isLimited()
	{
		return !Screens.getInstance().display.isColor();
	}

	public void commandAction(Command c, Displayable d)
	{
		// Only yes reaches the asker; no just goes back, so the asker never receives a cancel.
		if (c == yes) asker.commandAction(c, d);
		else Screens.goBack();
	}
}
