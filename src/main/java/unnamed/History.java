/*
 * Messages are only appended; Dispatcher adds each incoming message at the end.
 */
package unnamed;

import java.util.Vector;

/** A contact's messages, oldest first. */
public final class History
{
	public final Vector items = new Vector();

	public void add(Channel message)
	{
		items.addElement(message);
	}
}
