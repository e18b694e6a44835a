/*
 * Image settings that add alt text and a border width to the embedded-object data. Equality and
 * hashing use the same six fields: width, height, attach, src, border and alt.
 */
package tsi.rs;

import java.util.Objects;

/////////////////////////////////////////////////////////////////////
public final class RsImageData extends RsEmbeddedObjectData
{
    public String alt = null;
    public int border = 0;

    public RsImageData()
    {
    }

    public String toString()
    {
        // Shows src if set, else the attachment, else a placeholder; sizes print as width x height
        // x border.
        return "src=" + ((src == null) ? ((attach == null) ? "!nothing!" : attach.toString()) : src) + "  alt=" + alt + " " + width + "x" + height + "x" + border;
    }

    public final boolean equals(Object other)
    {
        // The class is final, so this instanceof check admits only RsImageData itself.
        if (!(other instanceof RsImageData))
            return false;
        RsImageData otherData = (RsImageData)other;
        if (!(height == otherData.height &&
              width == otherData.width &&
              Objects.equals(attach, otherData.attach) &&
              Objects.equals(src, otherData.src) &&
              border == otherData.border &&
              Objects.equals(alt, otherData.alt)))
            return false;
        return true;
    }

    public int hashCode()
    {
        return Objects.hash(width, height, attach, src, border, alt);
    }
}
