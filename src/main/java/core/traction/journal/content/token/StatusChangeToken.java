/*
 * Carries a status change to the parser: a reference type code and a target Id. Unlike
 * RelationshipToken, the target is returned as the raw Id without resolution.
 */
package core.traction.journal.content.token;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class StatusChangeToken extends IntermediateToken {
    
    protected Id target;
    protected long referenceType;
    
    /**
     * Needed for XML binding; target stays null and the type 0.
     */
    public StatusChangeToken() { }
    
    public StatusChangeToken(long referenceType, Id target) {
        this.referenceType = referenceType;
        this.target = target;
    }
    
    public Id getTarget() {
        return target;
    }
    
    public long getReferenceType() {
        return referenceType;
    }
    
    @Override
    public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E rawEntry,
            I rawItem) {
        return parser.processStatusChangeToken(this, rawEntry, rawItem);
    }
}
