/*
 * Holds one process-wide video quality string, null until assigned, behind an instance created on
 * first use.
 */
package grant.flv.to.mp4.cache;

public class VideoProperties
{
	static VideoProperties obj = null;
	public String video_quality = null;

	private VideoProperties()
	{
	}

	public static VideoProperties instance()
	{
		if (obj == null)
		{
			obj = new VideoProperties();
		}
		return obj;
	}

}
