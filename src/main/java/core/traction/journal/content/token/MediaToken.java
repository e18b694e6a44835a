/*
 * Models an embedded image or video that carries a name and an optional preview source, in
 * addition to the main source kept by the superclass. The parser handles the token through apply.
 * Rendering wraps the token in an inner RenderToken, which reads the enclosing token's preview
 * source on every call, so later setter calls are visible to render tokens that already exist.
 * finalizeSource must be called with the containing entry so the preview source is resolved along
 * with the main one. printEmbeddingRapidSelectorFormat writes the word token, the name, the main
 * source and then the preview source when it can be printed.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.IOException;
import java.util.Objects;

import tsi.rs.RsProjectEntryID;
import tsi.rs.RsStringMapper;
import tsi.sdk.token.EmbeddedObjectTokenUtil;

/**
 * Token for embedded image or video
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class MediaToken extends EmbeddedObjectToken {
    
    /**
     * Inner class, so each render token reads the live preview source of the MediaToken that
     * created it and uses the renderer passed in (kept as rend by the superclass) to build URLs.
     */
    public class RenderToken extends EmbeddedObjectToken.RenderToken implements com.bralatix.sdk.token.MediaToken {
        public RenderToken(ItemRenderer rend) {
            super(rend);
        }
        
        @Override
        public String getName() {
            return "media";
        }
        
        @Override
        public String getProperty(String name) {
            // The explicit null case returns null before matching, because a string switch on null
            // would otherwise throw NullPointerException. "previewsrc" passes a null context,
            // which is harmless because getPreviewURL does not read its context. Unknown keys fall
            // through to the superclass.
            return switch (name) {
            case null -> null;
            case "previewsrc" -> getPreviewURL(null);
            // The null default makes a missing preview attachment come back as null rather than
            // the text "null".
            case "previewattachment" -> Objects.toString(getPreviewAttachment(), null);
            default -> super.getProperty(name);
            };
        }
        
        @Override
        public com.bralatix.sdk.token.MediaToken.MediaTarget getTarget(TokenContext tokenContext) {
            return EmbeddedObjectTokenUtil.getMediaTarget(tokenContext, this);
        }
        
        @Override
        public com.bralatix.sdk.token.MediaToken.MediaTarget getPreviewTarget(TokenContext tokenContext) {
            return EmbeddedObjectTokenUtil.getMediaPreviewTarget(tokenContext, this);
        }

        /**
         * The context argument is ignored; the URL comes from the preview source resolved against
         * this render token's renderer, or is null when no preview was set.
         */
        @Override
        public String getPreviewURL(TokenContext context) {
            if (MediaToken.this.getRawPreviewSource() == null) {
                return null;
            } else {
                return MediaToken.this.getRawPreviewSource().getSourceUrl(rend);
            }
        }

        @Override
        public TractionId getPreviewAttachment() {
            if (MediaToken.this.getRawPreviewSource() == null) {
                return null;
            } else {
                return MediaToken.this.getRawPreviewSource().getAttachment();
            }
        }

        @Override
        public String getSpecifiedPreviewURL() {
            if (MediaToken.this.getRawPreviewSource() == null) {
                return null;
            } else {
                return MediaToken.this.getRawPreviewSource().getSpecifiedURL();
            }
        }

        /**
         * Reports only whether a preview source was set, so it can be true while
         * getPreviewAttachment returns null.
         */
        @Override
        public boolean hasPreview() {
            return MediaToken.this.getRawPreviewSource() != null;
        }
        
        @Override
        public String getDeletedProjectAttachmentReferenceComment() {
            return "reference to media object in deleted project removed";
        }
    }
    
    /**
     * Name used by getName and written after "token " in the rapid selector output; the render
     * token reports the fixed name "media" instead.
     */
    protected String name = null;
    /**
     * Null means no preview; each setter replaces it outright, and finalizeSource swaps it for its
     * final form.
     */
    protected ObjectSource previewSource = null;
    
    /**
     * Double dispatch: the parser decides how media tokens are processed.
     */
    @Override
    public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E rawEntry,
            I rawItem) {
        return parser.processMediaToken(this, rawEntry, rawItem);
    }
    
    @Override
    public com.bralatix.sdk.token.Token getToken(ItemRenderer rend) {
        return new RenderToken(rend);
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * The main source is finalized first by the superclass, then the preview source is replaced by
     * its final form for the same entry; skipping this leaves the preview unresolved.
     */
    @Override
    public void finalizeSource(TractionId containingEntry) {
        super.finalizeSource(containingEntry);
        if (previewSource != null) {
            previewSource = previewSource.getFinalSource(containingEntry);
        }
    }
    
    public void setPreviewExternalSource(String src) {
        previewSource = ObjectSource.externalSource(src); 
    }
    
    /**
     * Builds the preview through the superclass's getSource mapping for a project entry id, the
     * same way the main source is built.
     */
    public void setPreviewAttachment(RsProjectEntryID id) {
        previewSource = getSource(id); 
    }
    
    /**
     * Wraps the id as an attached-object source, replacing any earlier preview.
     */
    public void setPreviewAttachment(TractionId id) {
        previewSource = ObjectSource.attachedSource(AttachmentId.getInstance(id));
    }

    protected ObjectSource getRawPreviewSource() {
        return previewSource;
    }
    
    @Override
    public TokenRenderer getRenderer(TokenRendererSet set) {
        // Media uses the set's configured renderer rather than a media-specific one.
        return set.getConfiguredRenderer();
    }
    
    /**
     * For a name clip the output begins "token clip ", followed by the main source fragment and,
     * when printable, a space and the preview fragment.
     */
    @Override
    protected void printEmbeddingRapidSelectorFormat(RsStringMapper mapper, Appendable formattedOut)
            throws IOException {
        formattedOut.append("token ");
        formattedOut.append(getName());
        formattedOut.append(' ');
        getRawSource().printRapidSelectorFragment(formattedOut, true);
        printPreviewSource(formattedOut);
    }

    @Override
    protected void printDimensions(Appendable formattedOut) throws IOException {
        int w = getWidth();
        if (w > 0) {
            formattedOut.append(' ');
            formattedOut.append(String.valueOf(w));
            formattedOut.append('x');
            formattedOut.append(String.valueOf(getHeight()));
        }
    }

    /**
     * Writes nothing when no preview source was set.
     */
    private final void printPreviewSource(Appendable formattedOut) throws IOException {
        if (previewSource == null) {
            return;
        }
        TractionId previewAttachId = previewSource.getAttachment();
        // A preview whose attachment ID is not valid is left out of the output.
        if (previewAttachId != null && !previewAttachId.isValid()) {
            return;
        }
        // An external preview source, or one with a valid attachment ID, is written out.
        formattedOut.append(' ');
        previewSource.printRapidSelectorFragment(formattedOut, true);
    }
}
