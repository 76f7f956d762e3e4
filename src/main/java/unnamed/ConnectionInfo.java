/*
 * Reads connection settings from Settings each time they are asked for.
 */
package unnamed;

public final class ConnectionInfo
{
	/** Setting 162: the encryption version advertised, 0 for none. */
	public int getEncryptionType()
	{
		return Settings.getInt(162);
	}
}
