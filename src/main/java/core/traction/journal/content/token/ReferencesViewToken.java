/*
 * View token that holds several target Ids, with the list created on the first addTarget. Its
 * RenderToken implements the SDK reference interface but returns null for the target, typed text
 * and transclusion option, so the targets can be read only through getTargets on the token itself.
 * apply passes the token to the parser.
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

import java.util.ArrayList;
import java.util.List;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class ReferencesViewToken extends ViewToken {

    /**
     * Null until the first addTarget; duplicates and null entries are kept in insertion order.
     */
    protected List<Id> targets;
    
    /**
     * Returns the live list, so changes made by a caller affect the token; returns null when no
     * target was ever added.
     */
    public List<Id> getTargets() {
        return targets;
    }
    
    public void addTarget(Id target) {
        if (targets == null) {
            targets = new ArrayList<>();
        }
        targets.add(target);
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
        public TractionId getTarget() {
            // No single target exists for several references, so null is returned.
            return null;
        }
        
        @Override
        public String getTargetAsTyped() {
            return null;
        }

        @Override
        public TranscludeOption getTranscludeOption() {
            return null;
        }
    }
    
    @Override
    public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E rawEntry,
            I rawItem) {
        return parser.processReferencesViewToken(this, rawEntry, rawItem);
    }
}
