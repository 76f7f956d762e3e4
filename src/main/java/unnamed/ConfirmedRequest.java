/*
 * A queued task: start sends the delete with a fresh request id, and handle waits for the reply
 * with that id and command 0x0E. The task ends through isComplete, or after 30 seconds through
 * isTimedOut.
 */
package unnamed;

/** Deletes a contact from the server list (0x13/0x0A, type 0); on the ack it leaves the list. */
public final class ConfirmedRequest extends ProtocolHandler
{
	private final String uin;
	private final long started = System.currentTimeMillis();
	private long reqId;
	private boolean done;

	public ConfirmedRequest(String uin)
	{
		this.uin = uin;
	}

	public void start() throws ProtocolException
	{
		reqId = context.nextRequestId();
		dispatch(new Packet(0x13, 0x0A, reqId, StorageTask.item(uin, 0)));
	}

	public boolean handle(Message m)
	{
		if (!(m instanceof Packet) || ((Packet) m).reqId != reqId || ((Packet) m).command != 0x0E)
			return false;
		// Walks backwards so removals do not shift entries not yet checked; every entry with this
		// UIN is removed, duplicates included.
		for (int i = context.entries.size() - 1; i >= 0; i--)
		{
			if (uin.equals(((Socket) context.entries.elementAt(i)).getUin()))
				context.entries.removeElementAt(i);
		}
		AppRunner.refreshDisplay();
		done = true;
		return true;
	}

	public boolean isComplete()
	{
		return done;
	}

	public boolean isTimedOut()
	{
		return started + 30000 < System.currentTimeMillis();
	}
}
