/*
 * Holds one process-wide integer position, created on the first instance() call and -1 until a
 * caller assigns it.
 */
package grant.flv.to.mp4.cache;

public class ConversionPosition
{
	static ConversionPosition obj = null;
	public int position = -1;

	private ConversionPosition()
	{
	}

	public static ConversionPosition instance()
	{
		if (obj == null)
		{
			obj = new ConversionPosition();
		}
		return obj;
	}
}
