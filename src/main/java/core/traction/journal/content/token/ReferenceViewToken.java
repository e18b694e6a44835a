/*
 * View token that points at a single entry Id. Its RenderToken presents it as an SDK reference
 * token: the target is converted directly, with no resolution against the rendered entry, no typed
 * text is reported, and the label is mapped to a transclusion option using the same markers as
 * ReferenceToken. apply passes the token to the parser.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.token.TranscludeOption;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class ReferenceViewToken extends ViewToken {

    /**
     * Used as stored; nothing resolves it against a containing entry.
     */
    protected Id target;
    
    public ReferenceViewToken() {
    }

    public ReferenceViewToken(Id target) {
        this.target = target;
    }

    public Id getTarget() {
        return target;
    }
    
    public void setTarget(Id target) {
        this.target = target;
    }
    
    @Override
    public com.bralatix.sdk.token.Token getToken(ItemRenderer rend) {
        return new RenderToken(rend);
    }

    public class RenderToken extends ViewToken.RenderToken
            implements com.bralatix.sdk.token.ReferenceToken {

        public RenderToken(ItemRenderer rend) {
            super(rend);
        }

        @Override
        public String getTargetAsTyped() {
            // Always null; the view form keeps no typed text.
            return null;
        }

        @Override
        public TractionId getTarget() {
            // Converted directly, unlike ReferenceToken.RenderToken, which resolves relative
            // targets.
            return ReferenceViewToken.this.target.getTractionId();
        }

        @Override
        public TranscludeOption getTranscludeOption() {
            // equals is called on the literal, so a null label falls through to null without
            // throwing; any unrecognised label also gives null.
            if ("!)#(".equals(ReferenceViewToken.this.label)) {
                return TranscludeOption.NoTitle;
            } else if ("!)*(".equals(ReferenceViewToken.this.label)) {
                return TranscludeOption.WithTitle;
            } else if ("!)|(".equals(ReferenceViewToken.this.label)) {
                return TranscludeOption.OnlyTitle;
            }
            return null;
        }
    }
    
    @Override
    public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E rawEntry,
            I rawItem) {
        return parser.processReferenceViewToken(this, rawEntry, rawItem);
    }
}
