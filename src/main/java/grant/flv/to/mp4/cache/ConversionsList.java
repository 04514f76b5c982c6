/*
 * Keeps one process-wide list of Conversion objects, created on first use, that every caller of
 * instance() reads and changes in place.
 */
package grant.flv.to.mp4.cache;

import grant.flv.to.mp4.model.Conversion;

import java.util.ArrayList;

public class ConversionsList
{
	static ConversionsList obj = null;
	public ArrayList<Conversion> conversion = new ArrayList<>();

	private ConversionsList()
	{
	}

	public static ConversionsList instance()
	{
		if (obj == null)
		{
			obj = new ConversionsList();
		}
		return obj;
	}
}
