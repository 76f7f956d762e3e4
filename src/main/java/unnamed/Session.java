/*
 * Holds the login and routes tasks into the current request queue. connect tears down any old
 * connection, sends the login on channel 1, and only then installs the queue and starts its
 * thread. send refuses tasks while no queue is set.
 */
package unnamed;

/** The logged-in session: its queue, its thread and the login. */
public final class Session extends AppContext
{
	public String uin;
	public int visibilityMode;

	/** Queues the task; throws when not connected. */
	public void send(ProtocolHandler task) throws ProtocolException
	{
		RequestQueue q = queue;
		// Raised as a non-fatal error before any connection is set up and after a disconnect.
		if (q == null) throw new ProtocolException("E2", false);
		q.addTask(task);
	}

	public void post(ProtocolHandler task)
	{
		try
		{
			send(task);
		}
		catch (ProtocolException e)
		{
			handleError(e);
		}
	}

	/** Files go over a direct connection, so the contact must have told its address. */
	public boolean canSendFiles(MainScreen contact)
	{
		return contact.getInfo().getPort() != 0;
	}

	/** Mode 4 signs on as invisible (0x100), else online (0). */
	public int getSequenceId()
	{
		return visibilityMode == 4 ? 0x100 : 0;
	}

	/** Opens the connection and sends the login (UIN setting 1, password setting 2). */
	public synchronized void connect()
	{
		disconnect();
		uin = Settings.getString(1);
		channel = PacketBuilder.parseLong(uin, 0);
		requestId = 0;
		RequestQueue q = new RequestQueue(this);
		PacketBuilder b = new PacketBuilder();
		b.writeLong(1);
		b.writeTlvBytes(1, TextUtil.toBytes(uin));
		b.writeTlvBytes(2, TextUtil.toUtf8(Settings.getString(2)));
		try
		{
			// If this send fails the queue is never installed, so send keeps failing until a later
			// connect succeeds.
			q.transport.send(new Message(1, b.toByteArray()));
		}
		catch (ProtocolException e)
		{
			handleError(e);
			return;
		}
		queue = q;
		q.pingEnabled = true;
		q.thread = new Thread(q);
		q.thread.start();
	}

	synchronized void disconnect()
	{
		online = false;
		if (queue != null) queue.shutdown();
		queue = null;
		// Every contact gets status 0xFFFF0000, which Presence turns into OFFLINE.
		for (int i = 0; i < entries.size(); i++)
		{
			((MainScreen) entries.elementAt(i)).applyStatus(0xFFFF0000, 0);
		}
		AppRunner.refreshDisplay();
	}
}
