/*
 * Holds one picture or movie reference with an optional preview and writes it as a space-separated
 * fragment: the source, then the preview source, then the dimensions. appendSource and
 * appendDimensions produce each part and also work on their own. appendGenericSource writes a
 * source through an RsStringMapper. equals and hashCode cover the same six fields.
 */
package tsi.rs;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.UrlUtil;

import java.util.Objects;

/**
 * Contains a picture/movie or other media, as one object.
 */
public final class RsMediaData extends RsEmbeddedObjectData
{
	/**
	 * A URL takes priority and is written as "url" plus the encoded URL. The attachment id is used
	 * only when there is no URL; with neither, nothing is appended.
	 */
	public static final void appendSource(StringBuilder sb, String sourceUrl, RsProjectEntryID attachmentId)
	{
		if (sourceUrl != null) {
			sb.append("url");
			sb.append(' ');
			UrlUtil.printSelectivelyEncodedUrlForRSTokenAttribute(sb, sourceUrl);
		} else if (attachmentId != null) {
			sb.append(attachmentId);
		}
	}
	
	public static final void appendDimensions(StringBuilder sb, int width, int height)
	{
		sb.append(width);
		sb.append('x');
		sb.append(height);
	}
	
	/**
	 * Returns whether anything was written. For an attachment, the mapped project name, the entry,
	 * '@' and the id are appended with no separator between project and entry.
	 */
	public static final boolean appendGenericSource(StringBuilder sb, RsStringMapper mapper, String src, TractionId attach)
	{
		if (src != null) {
			sb.append("url");
			sb.append(' ');
			UrlUtil.printSelectivelyEncodedUrlForRSTokenAttribute(sb, mapper.getGenericUrl(src));
			return true;
		}
		if (attach != null) {
			sb.append(mapper.getGenericProject(attach.getProject().getName()));
			sb.append(attach.getEntry());
			sb.append('@');
			sb.append(attach.getId());
			return true;
		}
		return false;
	}
	
    public RsProjectEntryID previewAttach = null;
    public String previewSrc = null;
    
    public boolean hasPreview()
    {
        return ((previewSrc != null) || (previewAttach != null));
    }
    
    public String toRsFragment()
    {
        StringBuilder sb = new StringBuilder();
        toRsFragment(sb);
        return sb.toString();
    }
    
	/**
	 * An invalid object appends nothing. A valid one gets the source, then each present further
	 * part preceded by one space, e.g. "<source> 640x480".
	 */
	public void toRsFragment(StringBuilder sb) {
		if (!isValid()) return;
        appendSource(sb, src, attach);
        if (hasPreview()) 
        {
        	sb.append(' ');
        	appendSource(sb, previewSrc, previewAttach);
        }
        if (hasDimensions()) 
        {
        	sb.append(' ');
        	appendDimensions(sb, width, height);
        }
	}
    
    //dump.
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("src=");
    	if (src != null) sb.append(src);
    	else if (attach != null) sb.append(attach);
    	else sb.append("(NOTHING!)");
    	if (previewSrc != null) {
    		sb.append(" preview=");
    		sb.append(previewSrc);
    	} else if (previewAttach != null) {
    		sb.append(" preview=");
    		sb.append(previewAttach);
    	}
    	sb.append(' ');
    	sb.append(width);
    	sb.append('x');
    	sb.append(height);
    	return sb.toString();
    }
    
    /**
     * The class is final, so instanceof is an exact type check, and hashCode uses exactly these
     * fields, so equal objects hash alike.
     */
    @Override
    public final boolean equals(Object other) {
    	if (!(other instanceof RsMediaData)) return false;
    	final RsMediaData o = (RsMediaData)other;
    	if (this.height != o.height) return false;
    	if (this.width  != o.width ) return false;
    	if (!Objects.equals(this.attach, o.attach)) return false;
    	if (!Objects.equals(this.src, o.src)) return false;
    	if (!Objects.equals(this.previewAttach, o.previewAttach)) return false;
    	if (!Objects.equals(this.previewSrc, o.previewSrc)) return false;
    	return true;
    }
    
    @Override
    public final int hashCode() {
    	return Objects.hash(width, height, attach, src, previewAttach, previewSrc);
    }
}
