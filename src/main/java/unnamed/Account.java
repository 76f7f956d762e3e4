/*
 * Holds the contact list and online flag the session shares; handleError shows each protocol error
 * as a notice and disconnects only when the error is fatal.
 */
package unnamed;

import java.util.Vector;

/** The user's account: its contacts and whether it is logged in. */
public abstract class Account
{
	/** The contacts (MainScreen). */
	public Vector entries = new Vector();
	/**
	 * Set true by Dispatcher once the roster arrives; read through isOnline.
	 */
	boolean online;

	public boolean isOnline()
	{
		return online;
	}

	/** Tells of the error; a fatal one ends the connection. */
	public void handleError(ProtocolException e)
	{
		new Notice("E", e.getMessage()).show();
		if (e.fatal) disconnect();
	}

	abstract void disconnect();
}
