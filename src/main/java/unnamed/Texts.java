/*
 * Returns each key itself as its display text, for example "G1".
 */
package unnamed;

/** The program's strings stand behind keys; a key is shown as it is. */
public final class Texts
{
	public static String get(String key)
	{
		return key;
	}
}
