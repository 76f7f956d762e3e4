package unnamed;

import java.util.Vector;

// packet queue and events scheduler
public final class RequestQueue implements Runnable
{
	/**
	 * Queued tasks start in FIFO order; started tasks stay in runningTasks until isComplete or
	 * isTimedOut.
	 */
	private final Vector runningTasks = new Vector();
	private final Vector queuedTasks = new Vector();
	private final Object lock = new Object();
	// reference to the current session
	public Session session;
	// reference to the Thread used
	Thread thread;
	
	private final Dispatcher dispatcher;
	// controls connection state check automation
	public boolean pingEnabled = false;
	// reference to the current connection
	public Transport transport;
	
	private PingPacket pingPacket = null;
	private long lastPingTime = 0;
	private long pingInterval = 0;
	public long totalSize = 0;
	
	/***** INTERFACE *****/
	
	// constructor
	public RequestQueue(Session session)
	{
		this.session = session;
		this.dispatcher = new Dispatcher(session, this);
		// establish the connection type specified in the
		// preferences
		this.transport = Transport.create
			(Settings.getInt(83));
		// request connection
		transport.attach(this);

	}
	// stops the queue
	public final void shutdown()
	{
		// A null session makes run() leave its loop at the next check; signal wakes it from the
		// 250 ms wait.
		session = null;
		pingEnabled = false;
		thread = null;
		
		// wake up the thread (will cause the cleanup)
		signal();
	}
	// queues a task for execution
	public final void addTask(ProtocolHandler task)
	{
		// The task takes the session current at enqueue time, which is null after shutdown.
		task.setContext(session);
		task.connection = this;
		
		// queuedTasks is touched only under its own monitor, since addTask and run can be on
		// different threads.
		synchronized(queuedTasks)
		{
			queuedTasks.addElement(task);
		}
		signal();
	}
		
	// wake the thread up
	public final void signal()
	{
		try
		{
			synchronized(lock)
			{
				// A notify with no waiting thread is lost; the 250 ms wait timeout bounds the
				// delay.
				lock.notify();
			}
		}
		catch(Exception e) {}
	}
	
	public final void reportError(ProtocolException e)
	{
		if(session != null)
			session.handleError(e);
	}
	
	// @return true if a task was found
	private boolean runNextTask()
	{
		ProtocolHandler task =
			 null;
		synchronized(queuedTasks)
		{
			int count = queuedTasks.size();
			if(0 < count)
			{
				task =
				(ProtocolHandler)
						queuedTasks.elementAt(0);

				// a running task reporting canRun() holds back the queue
				if(0 < runningTasks.size() &&
					((ProtocolHandler)runningTasks.elementAt(0))
						.canRun())
							task = null;
			}
			// take the task out of the queue
			if(task != null) queuedTasks.removeElementAt(0);
		}
		if(task == null) return false;
		
		try
		{
			task.start();
		}
		catch(ProtocolException e)
		{ reportError(e); }
		catch(Exception e) {}
		
		// put in the queue of running tasks unless done immediately
		if(!task.isComplete() && !task.isTimedOut())
			runningTasks.addElement(task);

		return true;
	}

	private boolean processIncoming()
	{
		// Completed handlers are removed below on every pass, also when nothing arrived.
		boolean received = 0 < transport.available();
		
		while(0 < transport.available())
		{
			try
			{
				Message p =
					transport.receive();
			
				boolean processed = false;
				// The first running task that is neither done nor finished and accepts the packet
				// consumes it; unclaimed packets go to the dispatcher.
				for(int i = 0; i < runningTasks.size(); i++)
				{
					ProtocolHandler task =
						(ProtocolHandler)
						   runningTasks.elementAt(i);
					if(task.isTimedOut()) continue;
					if(!task.isComplete() && task.handle(p))
					{
						processed = true;
						break;
					}
				}
				if(!processed) dispatcher.dispatch(p);
			}
			catch(ProtocolException e)
			{ reportError(e); }
			catch(Exception e) {}
		}
		
		// finally, remove completed handlers from the queue
		for(int i = runningTasks.size()-1; i >= 0; i--)
		{
			ProtocolHandler task =
			(ProtocolHandler)
				   runningTasks.elementAt(i);
			if(task.isComplete() || task.isTimedOut())
				runningTasks.removeElementAt(i);
		}
		
		return received;		
	}
	
	public final void run()
	{
		try
		{
			do
			{
				// check if the reference is still valid
				if(session == null) break;
	
				// runs tasks and dispatches packets; idles when nothing was done
				if(!runNextTask() && !processIncoming())
				{
					long t = System.currentTimeMillis();
					if(Settings.isEnabled(128))
					if(pingEnabled)
					{
						// initialise ping timer
						if(pingPacket == null)
						{
							pingPacket = new PingPacket();
							// Setting 13 gives seconds, defaulting to 120 with a minimum of 1;
							// "30" becomes 30000 ms. It is read only once.
							pingInterval = PacketBuilder.parseLong(
																	 Settings.getString(13),
																	 120);
							pingInterval = Math.max(pingInterval,
														 1) * 1000;
						}

						// lastPingTime starts at 0, so the first idle pass pings at once. A failed
						// send still resets the timer.
						if(lastPingTime + pingInterval < t)
						{
							lastPingTime = t;
							try
							{
								transport.send(pingPacket);
							}
							catch(ProtocolException e)
							{ ; }
						}
					}

					try
					{
						synchronized(lock)
						{
							lock.wait(250);
						}
					}
					catch(Exception e) {}
				}
			}
			// loop while the transport stays connected
			while(transport.isConnected());
		}
		catch(Exception e) {}
		// Reached on disconnect or on any exception escaping the loop; the transport is closed and
		// dropped after shutdown.
		shutdown();
		transport.close();
		transport = null;
	}
}
