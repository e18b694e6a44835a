/*
 * Records a relationship to a target Id, with a numeric reference type code and a type name. The
 * target is resolved through an AtomFactory, by default Engine.atoms, and a missing target yields
 * null. apply passes the token to the parser.
 */
package core.traction.journal.content.token;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class RelationshipToken extends IntermediateToken {
    
    protected Id target;
    /**
     * The code and the name are stored as given; nothing checks that they agree.
     */
    protected long referenceType;
    protected String referenceTypeName;
    
    public RelationshipToken() { }
    
    public RelationshipToken(long referenceType, String referenceTypeName, Id target) {
        this.referenceType = referenceType;
        this.referenceTypeName = referenceTypeName;
        this.target = target;
    }
    
    public TractionId_ getTargetId() {
        return getTargetId(Engine.atoms);
    }

    public<T extends TractionId_> T getTargetId(AtomFactory<?, ?, T, ?, ?, ?> atoms) {
        // A null target returns null instead of calling into the factory.
        return target == null ? null : target.getTractionId(atoms);
    }

    public long getReferenceTypeCode() {
        return referenceType;
    }
    
    public String getReferenceTypeName() {
        return referenceTypeName;
    }
    
    @Override
    public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E rawEntry,
            I rawItem) {
        return parser.processRelationshipToken(this, rawEntry, rawItem);
    }
}
