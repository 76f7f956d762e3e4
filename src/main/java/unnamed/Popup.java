/*
 * Holds what a contact popup shows, with its title, alias and view. Only menu selection does
 * anything: id 1042 returns to the previous screen, and every other listener callback is ignored.
 */
package unnamed;

/** A contact's popup: its title, alias and the view showing them. */
public final class Popup implements PacketListener
{
	public String title;
	public String alias;
	public PopupView view;
	final Account account;

	public Popup(Account account)
	{
		this.account = account;
	}

	public void onMenuSelect(Menu menu, int execID)
	{
		if (execID == 1042) Screens.goBack();
	}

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
