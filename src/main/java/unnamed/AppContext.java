/*
 * Adds the session state that protocol tasks read: the mood, the client identity, connection
 * settings, the own UIN and the queue they post to.
 */
package unnamed;

/** What the protocol tasks see of the session. */
public abstract class AppContext extends Account
{
	/** The current mood. */
	public OptionList status = new OptionList();
	public Capabilities clientVersion = Capabilities.registry;
	public ConnectionInfo connectionInfo = new ConnectionInfo();
	public int requestId;
	/** Own UIN as a number. */
	public long channel;
	/**
	 * Null until a queue is attached; until then enqueue drops tasks.
	 */
	RequestQueue queue;
	private int lastRequestId;

	public void enqueue(ProtocolHandler task)
	{
		RequestQueue q = queue;
		if (q != null) q.addTask(task);
	}

	/** The own status word sent in TLV 6. */
	public abstract int getSequenceId();

	/**
	 * Pre-increments, so ids start at 1 and rise by one per call; ConfirmedRequest uses them as
	 * SNAC request ids.
	 */
	public int nextRequestId()
	{
		return ++lastRequestId;
	}
}
