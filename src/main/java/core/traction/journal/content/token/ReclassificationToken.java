/*
 * Records a classification change against a target: long codes to add, codes to remove, and a flag
 * for applying it to all items. The lists are copied when the token is built and again when read,
 * so neither the caller's list nor a returned list shares storage with the token. The target is
 * resolved through an AtomFactory, by default Engine.atoms. apply passes the token to the parser.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This token is for a recorded classification change (reclassification)
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class ReclassificationToken extends IntermediateToken {
    
    protected Id target;
    /**
     * Null when null was given to the constructor or after the no-arg constructor; the getters
     * turn null into an empty list.
     */
    protected ArrayList<Long> adds;
    protected ArrayList<Long> rems;
    protected boolean allItems;

    public ReclassificationToken() { }
    
    public ReclassificationToken(Id target, List<Long> adds, List<Long> rems,
            boolean allItems) {
        this.target = target;
        // The copy stops later changes to the caller's list from altering the token.
        this.adds = adds == null ? null : new ArrayList<>(adds);
        this.rems = rems == null ? null : new ArrayList<>(rems);
        this.allItems = allItems;
    }
    
    public TractionId_ getTarget() {
        return getTarget(Engine.atoms);
    }
    
    public<T extends TractionId_> T getTarget(AtomFactory<?, ?, T, ?, ?, ?> atoms) {
        // A missing target resolves to null rather than failing.
        return target == null ? null : target.getTractionId(atoms);
    }
    
    public List<Long> getAdds() {
        // With no list the result is an immutable empty list, so adding to it throws
        // UnsupportedOperationException; otherwise callers get a modifiable copy.
        if (adds == null) {
            return Collections.emptyList();
        } else {
            return new ArrayList<>(adds);
        }
    }
    
    public List<Long> getRemoves() {
        if (rems == null) {
            return Collections.emptyList();
        } else {
            return new ArrayList<>(rems);
        }
    }
    
    public boolean isForAllItems() {
        return allItems;
    }
    
    @Override
    public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E rawEntry,
            I rawItem) {
        return parser.processReclassificationToken(this, rawEntry, rawItem);
    }

}
