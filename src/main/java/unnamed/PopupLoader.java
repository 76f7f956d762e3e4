/*
 * Fetches a contact's status text for the popup. start sends a type 1000 request tagged with a
 * fresh message id, and handle matches the reply by that id and writes its UTF-8 text into
 * popup.view. The caller must set popup.view before the reply arrives.
 */
package unnamed;

/** Asks for the contact's status text (type 1000) and fills the popup's view with the reply. */
public final class PopupLoader extends ProtocolHandler
{
	public Popup popup;
	private final MainScreen contact;
	private final long id = PacketBuilder.newMessageId(), started = System.currentTimeMillis();
	private boolean done;

	public PopupLoader(MainScreen contact)
	{
		this.contact = contact;
		popup = new Popup(contact.getAccount());
		popup.title = contact.getName();
		popup.alias = contact.alias;
	}

	public void start() throws ProtocolException
	{
		dispatch(HandshakeSender.build(id, 1000, contact, ""));
	}

	public boolean handle(Message m)
	{
		if (!(m instanceof Packet) || ((Packet) m).reqId != id) return false;
		// A packet with this id but another command is consumed without finishing the task.
		if (((Packet) m).command != 0x0B) return true;
		try
		{
			PopupView v = popup.view;
			v.clearContent();
			v.addText(new String(HandshakeSender.replyData((Packet) m), "UTF-8"), (byte) 0, 0, -1);
			v.layout();
		}
		catch (Exception e)
		{
		}
		// The task is marked done even when writing the text failed, so whoever waits on it stops
		// waiting.
		done = true;
		return true;
	}

	public boolean isComplete()
	{
		return done;
	}

	public boolean isTimedOut()
	{
		// The 30 s are counted from construction, not from start.
		return started + 30000 < System.currentTimeMillis();
	}
}
