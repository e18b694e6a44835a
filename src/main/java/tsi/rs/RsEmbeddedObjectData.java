package tsi.rs;

/**
 * Holds the extra parameters of an embedded object for the Rs tools,
 * such as its source and image size.
 */
public abstract class RsEmbeddedObjectData
{
	public RsProjectEntryID attach = null;
	public String src = null;
	public int height = 0;
	public int width = 0;
	public double scale = -1;
	
	public boolean hasDimensions()
	{
		// Both dimensions must be positive; the default 0 means unknown.
		return width > 0 && height > 0;
	}
	
	public boolean hasSource()
	{
		return (src != null || attach != null);
	}
	
	/**
	 * Only a source is required; size and scale are optional.
	 */
	public boolean isValid()
	{
		return hasSource();
	}
}
