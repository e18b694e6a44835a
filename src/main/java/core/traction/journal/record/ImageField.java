/*
 * Wraps a FileField with pixel width and height so an image and its size travel together in a
 * record. Equality, hashing and copying defer to the file and add the two dimensions.
 */
package core.traction.journal.record;

import com.bralatix.sdk.util.Dimensions;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;
import java.util.Objects;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class ImageField {

    /**
     * A null Dimensions gives width and height -1; the inner file has no UUID and keeps the given
     * byte array rather than a copy.
     */
    public static final ImageField forFileAndDimensions(String name, Date lastMod, String desc, String contentType, String contentId, byte[] content, Dimensions<Integer> dimensions) {
        return new ImageField(new FileField(name, lastMod, desc, contentType, contentId, content, null),
                dimensions == null ? -1 : dimensions.getWidth(),
                dimensions == null ? -1 : dimensions.getHeight());
    }

    public static final ImageField forFileAndDimensions(String name, Date lastMod, String desc, String contentType, String contentId, byte[] content, int width, int height) {
        // Same as above with explicit sizes, which are stored unchecked.
        return new ImageField(new FileField(name, lastMod, desc, contentType, contentId, content, null), width, height);
    }


    // constructors
    
    public ImageField() {}

    public ImageField(FileField file, int width, int height) {
        this.file = file;
        this.width = width;
        this.height = height;
    }


    // other methods
    
    @Override
    public final String toString() {
        // For example, a 640 by 480 image prints as the file's text followed by " (640x480)"; a
        // null file prints as "null".
        return file + " (" + width + "x" + height + ")";
    }
    
    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ImageField)) return false;
        ImageField otherField = (ImageField)other;
        
        // Files compare through FileField.equals, so two images with equal bytes in different
        // arrays are still equal.
        if (Objects.equals(file, otherField.file) &&
                width == otherField.width &&
                height == otherField.height) {
            
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public final int hashCode() {
        return Objects.hash(file, width, height);
    }

    public final ImageField copy() {
        // Duplicates the file and its bytes so the copy can be changed without touching this
        // image.
        return new ImageField( copyFile(), width, height );
    }
    

    // private methods
    
    /*
     * Returns a copy of our file, or null if our file is null.
     */
    private final FileField copyFile() {
        if (file == null) return null;
        else return file.copy();
    }
    
    
    // fields

    public FileField file;
    /**
     * -1 for width and height means the size is unknown, as set by the Dimensions factory.
     */
    public int width;
    public int height;
}
