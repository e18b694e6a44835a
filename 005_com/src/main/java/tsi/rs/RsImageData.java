/*
 * Value holder for an image's attachment or source, alt text, width, height and border, built on
 * the embedded-object fields. equals compares exactly these six fields, using
 * RsResponseEntry.areEqual for the object-valued ones, and hashCode hashes the same six.
 */
package tsi.rs;

import java.util.Objects;

// ---------------------------------------------------------------------------
public final class RsImageData extends RsEmbeddedObjectData
{
	public String alt = null;
	public int border = 0;	// default

	// -------------------------------------
	public String toString()
    {
    	// src falls back to the attachment, then to a marker text when both are null; sizes print
    	// as width x height x border.
    	return "src="+(src == null ? (attach == null ? "!nothing!" : attach.toString()) : src)+"  alt="+alt+
    		" "+width+"x"+height+"x"+border;
    }
	// -------------------------------------
	public final boolean equals(Object other)
    {
        if(!(other instanceof RsImageData))
            return false;
        RsImageData o = (RsImageData)other;
        if(this.height != o.height
           || this.width != o.width
           || !RsResponseEntry.areEqual(this.attach, o.attach)
           || !RsResponseEntry.areEqual(this.src,o.src)
           || this.border != o.border
           || !RsResponseEntry.areEqual(this.alt,o.alt)
           )
        {
            return false;
        }
        return true;
    }
	// -------------------------------------
	public int hashCode()
	{
		return Objects.hash(this.width, this.height, this.attach, this.src, this.border, this.alt);
	}
}
// ---------------------------------------------------------------------------
