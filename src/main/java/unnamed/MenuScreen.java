/*
 * Routes Menu selections to onItemSelected with the option's value; the other PacketListener
 * callbacks do nothing here.
 */
package unnamed;

/** A menu of options by value; a choice calls onItemSelected with the option's value. */
public abstract class MenuScreen extends Menu implements PacketListener
{
	public void addOption(String title, String description, int value)
	{
		// Title and description are joined and then looked up through Texts.get as a single key.
		addOption(title + " " + description, value);
	}

	public void setSelectedIndex(int value)
	{
		// A value not in the menu leaves the selection unchanged.
		int i = ids.indexOf(new Integer(value));
		if (i >= 0) list.setSelectedIndex(i, true);
	}

	public int getSelectedIndex()
	{
		// Returns the value of the selected row, not its position.
		return ((Integer) ids.elementAt(list.getSelectedIndex())).intValue();
	}

	/** Closes the menu and what was opened from it. */
	public void close()
	{
		Screens.getInstance().hide(list);
	}

	public void onMenuSelect(Menu menu, int value)
	{
		onItemSelected(this, value);
	}

	public abstract void onItemSelected(MenuScreen source, int index);

	public void onMessage(String in)
	{
	}

	public void onData(byte[] dataCopy)
	{
	}

	public void onNotice(String event)
	{
	}

	public boolean onCommand(int command)
	{
		return false;
	}

	public void onPacket(Message p)
	{
	}
}
