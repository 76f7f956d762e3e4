/*
 * Reads the platform property on each call; any value other than "true" means no.
 */
package unnamed;

public final class Features
{
	/** Whether the phone can capture video (the platform property). */
	public static boolean isAvailable()
	{
		return "true".equals(System.getProperty("supports.video.capture"));
	}
}
