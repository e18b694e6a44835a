/*
 * Holds the source, optional preview and size of embedded media, and writes them back as RS token
 * text. Each static helper emits one piece: a source as the url keyword plus an encoded URL or as
 * an attachment id, or a WxH size. toRsFragment chains them in a fixed order (source, preview,
 * size) separated by single spaces. equals and hashCode both cover the same six fields.
 */
package tsi.rs;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.UrlUtil;

import java.util.Objects;

public final class RsMediaData extends RsEmbeddedObjectData {

    /**
     * A URL takes precedence over the attachment id; if both are null, nothing is appended.
     */
    public static final void appendSource(final StringBuilder sb,
                                          final String sourceUrl,
                                          final RsProjectEntryID attachmentId) {
        if (sourceUrl != null) {
            sb.append("url");
            sb.append(' ');
            UrlUtil.printSelectivelyEncodedUrlForRSTokenAttribute(sb, sourceUrl);
        } else if (attachmentId != null) {
            sb.append(attachmentId);
        }
    }

    public static final void appendDimensions(StringBuilder sb, int w, int h) {
        sb.append(w);
        sb.append('x');
        sb.append(h);
    }

    /**
     * Works like appendSource but routes the URL or project name through the mapper. An attachment
     * is written as generic project, entry, '@', id, and the method returns false when neither
     * source is given.
     */
    public static final boolean appendGenericSource(StringBuilder sb,
                                                    RsStringMapper nameMapper,
                                                    String src,
                                                    TractionId attach) {
        if (src != null) {
            sb.append("url");
            sb.append(' ');
            // Use the generic URL
            UrlUtil.printSelectivelyEncodedUrlForRSTokenAttribute(sb,
                                                                  nameMapper.getGenericUrl(src));
            return true;
        } else if (attach != null) {
            sb.append(nameMapper.getGenericProject(attach.getProject().getName()));
            sb.append(attach.getEntry());
            sb.append('@');
            sb.append(attach.getId());
            return true;
        }
        return false;
    }


    public RsProjectEntryID previewAttach = null;

    public String previewSrc = null;

    /**
     * When both preview fields are set, the URL is the one written by toRsFragment and toString.
     */
    public boolean hasPreview() {
        return previewSrc != null || previewAttach != null;
    }





    public String toRsFragment() {
        StringBuilder sb = new StringBuilder();
        toRsFragment( sb );
        return sb.toString();
    }


    /**
     * Writes nothing when the data is not valid. For example, src a.png with a 100x50 size gives
     * url, the encoded a.png, then 100x50, separated by spaces.
     */
    public void toRsFragment(StringBuilder sb) {
        if (!isValid()) {
            return;
        }
        appendSource(sb, src, attach);
        if (hasPreview()) {
            sb.append(' ');
            appendSource(sb, previewSrc, previewAttach);
        }
        if (hasDimensions()) {
            sb.append(' ');
            appendDimensions(sb, width, height);
        }
    }

    /**
     * Debug form; unlike toRsFragment it ignores validity and always prints the size.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("src=");
        if (src != null) {
            sb.append(src);
        } else if (attach != null) {
            sb.append(attach);
        } else {
            sb.append("(NOTHING!)");
        }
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


    @Override
    public final boolean equals(Object other) {
        if( other instanceof RsMediaData o ) {
            if (this.height == o.height &&
                this.width == o.width &&
                RsResponseEntry.areEqual(this.attach, o.attach) &&
                RsResponseEntry.areEqual(this.src, o.src) &&
                RsResponseEntry.areEqual(this.previewAttach, o.previewAttach) &&
                RsResponseEntry.areEqual(this.previewSrc, o.previewSrc)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Hashes exactly the fields that equals compares, so equal objects share a hash.
     */
    @Override
    public final int hashCode() {
        return Objects.hash(width, height, attach, src, previewAttach, previewSrc);
    }
}
