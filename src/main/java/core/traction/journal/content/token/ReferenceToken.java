/*
 * Link-like token that points at another entry through an Id. The inner RenderToken serves both as
 * the SDK reference token and as GetURL: it resolves the target against the entry being rendered,
 * builds the URL with the renderer's URL generator, and maps the label to a transclusion option.
 * For rapid selector output the target is written as typed, either as @ plus the id for a relative
 * attachment, or in the superclass's basic format.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.token.GetURL;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenPropertyKey;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.token.TranscludeOption;
import com.bralatix.sdk.util.IOUtil;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.IOException;

import tsi.rs.RsStringMapper;
import tsi.util.RsExpressionUtil;

/**
 * Embedded reference ("pointer") to other entries
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class ReferenceToken extends LinkableToken {
    
    /**
     * Inner class, so the target and label are read from the outer token at each call.
     */
    public class RenderToken extends LinkableToken.RenderToken 
            implements com.bralatix.sdk.token.ReferenceToken, GetURL {
        public RenderToken(ItemRenderer rend) {
            super(rend);
        }

        @Override
        public String getName() {
            return "reference";
        }

        @Override
        public String getURL() {
            // The URL is built from the resolved absolute target returned by getTarget below.
            return rend.getUrlGenerator().singleEntry(getTarget());
        }
        
        @Override
        public TranscludeOption getTranscludeOption() {
            // Three label markers select transclusion modes; the null case returns null instead of
            // letting a null label make the switch throw, and any other label also gives null.
            return switch(ReferenceToken.this.label) {
            case "!)#(" -> TranscludeOption.NoTitle; 
            case "!)*(" -> TranscludeOption.WithTitle;
            case "!)|(" -> TranscludeOption.OnlyTitle;
            case null, default -> null;
            };
        }

        @Override
        public String getTargetAsTyped() {
            return ReferenceToken.this.getTargetAsTyped(rend.getStringMapper());
        }

        @Override
        public boolean printRapidSelectorFormat(TokenContext tokenContext, Appendable out) {
            return RsExpressionUtil.printReferenceTokenRapidSelectorFormat(this, tokenContext, out,
                    ReferenceToken.this.getAttributes());
        }

        @Override
        public TractionId getTarget() {
            // Resolves a possibly relative target against the id of the entry being rendered,
            // unlike the outer getTarget, which converts the stored Id directly.
            return ReferenceToken.this.target.getAbsoluteId(rend.getTractionId()).getTractionId();
        }

        @Override
        public String getTargetFrameName() {
            return ReferenceToken.this.getTargetFrameName();
        }
    }
    
    /**
     * May be relative; set by either setter.
     */
    protected Id target;
    
    @Override
    public com.bralatix.sdk.token.Token getToken(ItemRenderer rend) {
        return new RenderToken(rend);
    }

    @Override
    public GetURL getGetURL(ItemRenderer rend) {
        return new RenderToken(rend);
    }

    public TractionId getTarget() {
        // Converts the stored Id without resolving it against any containing entry.
        return target.getTractionId();
    }

    public void setTarget(TractionId target) {
        this.target = Id.fromTractionId(target);
    }
    
    public void setTarget(Id target) {
        this.target = target;
    }

    @Override
    protected void printRapidSelectorLinkFragment(RsStringMapper mapper, Appendable formattedOut)
            throws IOException {
        printTargetAsTyped(mapper, formattedOut);
    }
    
    /**
     * The frame name is read from the property stored under the TARGET key.
     */
    public String getTargetFrameName() {
        return getProperty(TokenPropertyKey.TARGET.key);
    }
    
    @Override
    public String getProperty(String name) {
        return super.getProperty(name);
    }
    
    @Override
    public TokenRenderer getRenderer(TokenRendererSet set) {
        // References use the set's reference renderer.
        return set.getReferenceRenderer();
    }
    
    @Override
    public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E rawEntry,
            I rawItem) {
        return parser.processReferenceToken(this, rawEntry, rawItem);
    }

    /**
     * The Appendable print method declares IOException; runIOOperationSafe lets it run here, where
     * no checked exception is declared, writing into a StringBuilder.
     */
    protected final String getTargetAsTyped(RsStringMapper mapper) {
        StringBuilder buff = new StringBuilder();
        IOUtil.runIOOperationSafe(() -> {
            printTargetAsTyped(mapper, buff);
        });
        return buff.toString();        
    }
    
    /**
     * Output to {@code formattedOut} the target as the user typed it.
     * @param formattedOut may not be {@code null}
     */
    protected final void printTargetAsTyped(RsStringMapper mapper, Appendable formattedOut)
            throws IOException {
        // A relative attachment takes precedence and skips the attribute and pipe format entirely.
        String relativeAttachmentTarget = getRelativeAttachmentTarget();
        if (relativeAttachmentTarget != null) {
            formattedOut.append(relativeAttachmentTarget);
            return;
        }

        printBasicRapidSelectorFormat(mapper, formattedOut);
    }
    
    /**
     * If our target is relative, display the target as {@code @id}
     * and ignore attribute/pipe format.
     * @return formatted string if {@code this.target} is a relative {@code AttachmentId},
     * {@code null} otherwise.
     */
    private final String getRelativeAttachmentTarget() {
        // For example a relative AttachmentId with id 7 gives "@7"; an absolute id, or one that is
        // not an attachment, gives null.
        if (target.isRelative() && target instanceof AttachmentId attId) {
            return "@" + attId.getId();
        }
        return null;
    }
}
