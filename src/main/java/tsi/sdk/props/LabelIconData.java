/*
 * Describes an icon identified by a name, with a width and height supplied by the caller rather
 * than read from the image. The name alone decides where the icon is found, both as a URL through
 * FileManager and as a file under FileManager's icon directory, while equality and hashing use
 * name, width and height together.
 */
package tsi.sdk.props;

import java.io.File;

import tsi.file.FileManager;

/**
 * Subclass of AbstractFileIconData for icon images given by name, with
 * explicit dimensions.
 */
public final class LabelIconData extends AbstractFileIconData
{
	
	/** Base icon dir. */
	public static final String ICON_DIR = "/share/tsi/icons/";
	
	private String name;
    private int width = 0;
    private int height = 0;

    // ***************************************************************************
    // LabelIconData
    // ***************************************************************************

    public LabelIconData(String name, int width, int height)
    {
        // Values are stored as given; a null name is allowed, and equals and hashCode handle it.
        this.name = name;
        this.width = width;
        this.height = height;
    }

    // ***************************************************************************
    // AbstractFileIconData
    // ***************************************************************************

    @Override
	public final int getWidth()
    {
        return this.width;
    }

    @Override
	public final int getHeight()
    {
        return this.height;
    }

    public final String getName()
    {
        return name;
    }

    @Override
	public final String getUrl()
    {
        return FileManager.getUrlToIconImage(name);
    }
    
    @Override
    public final File getFileOnDisk() {
    	// The name is appended directly to the directory string, with no separator added.
    	return new File(FileManager.ICON_DIR + name);
    }
    
	// ***************************************************************************
    // Object
    // ***************************************************************************
    
    @Override
	public final String toString () {
    	return "name=" + name + " w=" + width + " h=" + height;
    }
    
    private final boolean isSameIconAndDimensions(LabelIconData other) {
    	return this.width == other.width && this.height == other.height &&
    		   // Null-safe comparison of the names.
    		   (this.name == null ? other.name == null : this.name.equals(other.name));
    }
    
    @Override
    public boolean equals(Object other) {
    	// instanceof is false for null, so equals(null) returns false; the class is final, so no
    	// subclass can make equality asymmetric.
    	if (other instanceof LabelIconData)
    		return isSameIconAndDimensions((LabelIconData) other);
    	return false;
    }
    
    @Override
    public int hashCode() {
				// Combine the fields with the prime multiplier 31.
				int hash = 1;
				// An Integer's hash is its int value; for a 16x16 icon with a null name, hash =
				// 31*1+16 = 47, then 31*47+16 = 1473.
				hash = 31 * hash + Integer.valueOf(width).hashCode();
				hash = 31 * hash + Integer.valueOf(height).hashCode();
				if (this.name != null) {
					hash = 31 * hash + this.name.hashCode();
				}
        return hash;
    }
    
}
