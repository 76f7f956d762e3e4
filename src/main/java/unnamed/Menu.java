/*
 * Wraps an implicit List with a parallel vector of ids, so row i maps to the id at i, and select
 * hands that id to the listener. Rows added with addCommand are also recorded in commandIds and
 * commandLabels. Back, or any command other than select, goes back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list of rows by id; a choice calls listener.onMenuSelect(menu, id). Rows added with
 * addCommand are also the soft keys of a view the menu is set on.
 */
public class Menu
{
	final List list = new List(null, List.IMPLICIT);
	/**
	 * Kept in step with the list rows; clear empties all three vectors together with the list.
	 */
	final Vector ids = new Vector();
	final Vector commandIds = new Vector();
	final Vector commandLabels = new Vector();
	PacketListener listener;

	public Menu()
	{
		list.addCommand(new Command(Texts.get("r"), Command.BACK, 1));
		list.setCommandListener(new CommandListener()
		{
			public void commandAction(Command c, Displayable d)
			{
				int i = list.getSelectedIndex();
				if (c != List.SELECT_COMMAND) Screens.goBack();
				else if (i >= 0) select(((Integer) ids.elementAt(i)).intValue());
			}
		});
	}

	public void addItem(String label, Icon icon, int id)
	{
		// The label is a text key looked up through Texts.get.
		list.append(Texts.get(label), icon == null ? null : icon.getImage());
		ids.addElement(new Integer(id));
	}

	public void addOption(String label, int id)
	{
		addItem(label, null, id);
	}

	public void addCommand(String label, int id)
	{
		addOption(label, id);
		commandIds.addElement(new Integer(id));
		commandLabels.addElement(Texts.get(label));
	}

	public void clear()
	{
		list.deleteAll();
		ids.removeAllElements();
		commandIds.removeAllElements();
		commandLabels.removeAllElements();
	}

	public void setListener(PacketListener listener)
	{
		this.listener = listener;
	}

	public void show()
	{
		Screens.getInstance().show(list);
	}

	void select(int id)
	{
		// setListener must be called before a row is chosen.
		listener.onMenuSelect(this, id);
	}
}
