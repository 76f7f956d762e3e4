package unnamed;

/**
 * Base of one unit of work run through a RequestQueue. connection must be set before start,
 * dispatch or reportError, since those dereference it.
 */
public abstract class ProtocolHandler {
    /**
    * Application context.
    */
    protected AppContext context;

    /**
    * Reference to connection which uses this handler.
    */
    public RequestQueue connection;

    /**
    * Applies specific context to this handler.
    * @param ctx context to apply to this handler.
    */
    public final void setContext(AppContext ctx) {
        context = ctx;
    }

    /**
    * Tells whether this handler can start or not.
    * @return true this handler is clear to use.
    */
    public boolean canRun() {
        // Defaults to false, so a subclass must override this to be allowed to start.
        return false;
    }

    /**
    * Checks whether code has been successfully completed.
    *
    * @return true if code execution has been completed.
    */
    public abstract boolean isComplete();

    /**
    * Checks whether code execution has timed out.
    *
    * @return true if code execution has timed out.
    */
    public abstract boolean isTimedOut();

    /**
    * Reports an error.
    */
    protected final void reportError(ProtocolException ex) {
        connection.reportError(ex);
    }

    /**
    * Returns completion progress.
    *
    * @return completion ratio, in percent.
    */
    public int getProgress() {
        // By default only 0 or 100 is reported, never an intermediate value.
        return ((isComplete())? 100: 0);
    }

    /**
    * Returns true if this task can be skipped.
    *
    * @return true if this task can be skipped.
    */
    public boolean canSkip() {
        return false;
    }

    /**
    * Receives an event id; ignored by default.
    */
    public void onEvent(int eid) {
    }

    /**
    * Returns application context.
    * @return run-time application context.
    */
    public final AppContext getContext() {
        return context;
    }

    /**
    * Starts this handler.
    *
    * @throws ProtocolException if error occurred.
    */
    public abstract void start() throws ProtocolException;

    /**
    * Sends message if the connection has a session.
    *
    * @param msg packet to send.
    */
    protected final void dispatch(Message msg) throws ProtocolException {
        // Without a session the message is dropped with no exception.
        if (connection.session != null) {
            connection.transport.send(msg);
        }
    }

    /**
    * Handles incoming protocol packets or events.
    *
    * @return true if entire message has been handled.
    * @param message packet to handle.
    * @throws ProtocolException if error occured.
    */
    public abstract boolean handle(Message message) throws ProtocolException;
}
