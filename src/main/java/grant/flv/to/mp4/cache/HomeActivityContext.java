/*
 * Holds a process-wide reference to the HomeActivity, null until a caller assigns it, so other
 * classes can start activities from it.
 */
package grant.flv.to.mp4.cache;

import grant.flv.to.mp4.HomeActivity;

public class HomeActivityContext
{
	static HomeActivityContext obj = null;
	public HomeActivity activity = null;

	private HomeActivityContext()
	{
	}

	public static HomeActivityContext instance()
	{
		if (obj == null)
		{
			obj = new HomeActivityContext();
		}
		return obj;
	}
}
