/*
 * An exception that carries a message and whether the error ends the connection.
 */
package unnamed;

public final class ProtocolException extends Exception
{
	/** A fatal error ends the connection. */
	public boolean fatal;

	public ProtocolException(String message, boolean fatal)
	{
		super(message);
		this.fatal = fatal;
	}
}
