/*
 * Lets a class hand out the Session it works with.
 */
package unnamed;

public interface SessionHolder
{
	Session getSession();
}
