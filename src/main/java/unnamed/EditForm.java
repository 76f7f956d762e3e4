/*
 * A form that records each field's id in insertion order, so getField can find a field by id.
 * clear empties both the form and the ids to keep them aligned.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** A form of text fields by id, with OK and Cancel for its listener. */
public final class EditForm extends Form
{
	public final Command okCommand, cancelCommand;
	/**
	 * Parallel to the form items: position i holds the id of item i.
	 */
	private final Vector ids = new Vector();

	public EditForm(String title, String okLabel, String cancelLabel, CommandListener listener)
	{
		super(Texts.get(title));
		okCommand = new Command(Texts.get(okLabel), Command.OK, 1);
		cancelCommand = new Command(Texts.get(cancelLabel), Command.CANCEL, 2);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(listener);
	}

	public void clear()
	{
		deleteAll();
		ids.removeAllElements();
	}

	public void addField(int id, String label, String text, int max, int flags)
	{
		// The text is normalized first; max is the field's character limit.
		append(new TextField(Texts.get(label), TextUtil.normalize(text), max, flags));
		ids.addElement(new Integer(id));
	}

	public String getField(int id)
	{
		// An id that was never added gives index -1, which Form.get rejects with an exception.
		return ((TextField) get(ids.indexOf(new Integer(id)))).getString();
	}

	public void show()
	{
		Screens.getInstance().show(this);
	}
}
