/*
 * A text entry screen: show clears any earlier text and displays it. Both OK and Cancel are
 * forwarded to listener, which tells them apart with isCommand.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** A text entry; OK and Cancel go to listener, Cancel also closes it. */
public final class TextPrompt extends TextBox implements CommandListener
{
	public CommandListener listener;
	final Command ok = new Command(Texts.get("g2"), Command.OK, 1);
	final Command cancel = new Command(Texts.get("r"), Command.CANCEL, 2);

	public TextPrompt(String title, int max)
	{
		super(Texts.get(title), "", max, TextField.ANY);
		addCommand(ok);
		addCommand(cancel);
		setCommandListener(this);
	}

	public void show()
	{
		setString("");
		Screens.getInstance().show(this);
	}

	public String getText()
	{
		return getString();
	}

	public boolean isCommand(Command c)
	{
		return c == ok;
	}

	public void commandAction(Command c, Displayable d)
	{
		// Cancel leaves the screen before the listener runs, so the listener finds the prompt
		// already closed; closing after OK is left to the listener.
		if (c == cancel) Screens.goBack();
		if (listener != null) listener.commandAction(c, d);
	}
}
