/*
 * Builds a record of label changes (adds, removes and replacements) made to a set of entries
 * identified by long fqids, and writes it out as XML through a shared JAXB codec. Callers fill an
 * instance through the add methods, which append to four public lists in call order, so duplicates
 * are kept. Only addEntries filters its input. toString lists adds, then removes, then replaces,
 * and leaves out the entry ids. equals and hashCode compare all four lists element by element, so
 * order counts, and save serializes the current state.
 */
package core.traction.journal.record;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.JAXBCodec;
import com.bralatix.sdk.util.Replacement;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

@XmlRootElement
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class MultiReclassifyDetails {

    /**
     * One static codec built for this whole package with a null schema argument, shared by every
     * instance and used only by save.
     */
    static public final JAXBCodec<MultiReclassifyDetails> xml =
            JAXBCodec.forPackagesAndSchema("core.traction.journal.record", null);

    @XmlType
    @XmlAccessorType(XmlAccessType.FIELD)
    public final static class Add {
        
        public LabelNameField addedLabel;
        
        /**
         * The no-argument constructors in this class let JAXB create instances when reading XML,
         * after which the public fields are filled in directly.
         */
        public Add() {
        }
        
        public Add(LabelNameField addedLabel) {
            this.addedLabel = addedLabel;
        }
        
        @Override
        public final String toString() {
            // A null label prints as "added null".
            return "added " + addedLabel;
        }
        
        @Override
        public final boolean equals(Object obj) {
            if (obj instanceof Add) {
                if (Objects.equals(addedLabel, ((Add)obj).addedLabel)) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public final int hashCode() {
            return Objects.hash(addedLabel);
        }
    }
    
    @XmlType
    @XmlAccessorType(XmlAccessType.FIELD)
    public final static class Remove {
        
        public LabelNameField removedLabel;
        /**
         * This flag adds " (from all items)" to toString and is part of equality, so two removals
         * of the same label with different flags are not equal.
         */
        public boolean fromAllItems;
        
        public Remove() {
        }
        
        public Remove(LabelNameField removedLabel, boolean fromAllItems) {
            this.removedLabel = removedLabel;
            this.fromAllItems = fromAllItems;
        }
        
        @Override
        public final String toString() {
            String ret = "removed " + removedLabel;
            if (fromAllItems) {
                ret += " (from all items)";
            }
            return ret;
        }
        
        @Override
        public final boolean equals(Object obj) {
            if (obj instanceof Remove) {
                Remove other = (Remove)obj;
                if (Objects.equals(removedLabel, other.removedLabel) && fromAllItems == other.fromAllItems) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public final int hashCode() {
            return Objects.hash(removedLabel, fromAllItems);
        }        
    }
    
    @XmlType
    @XmlAccessorType(XmlAccessType.FIELD)
    public final static class Replace {

        public LabelNameField replacedLabel;
        public ArrayList<LabelNameField> replacementLabels;
        public boolean forAllItems;

        public Replace() {
        }
        
        public Replace(LabelNameField replacedLabel, List<LabelNameField> replacementLabels, boolean forAllItems) {
            this.replacedLabel = replacedLabel;
            // Copies the caller's list, so changing that list later does not change this record; a
            // null list throws NullPointerException here.
            this.replacementLabels = new ArrayList<>(replacementLabels);
            this.forAllItems = forAllItems;
        }      
        
        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder();
            ret.append("replaced ");
            ret.append(replacedLabel);
            // The bracketed list is left out when it is null or empty, for example "replaced A (on
            // all items)" instead of "replaced A with [] (on all items)".
            if (!CollectionsUtil.isNullOrEmpty(replacementLabels)) {
                ret.append(" with [");
                StringUtil.JOINER_COMMA_WITH_SPACE.appendTo(ret, replacementLabels);
                ret.append("]");
            }
            if (forAllItems) {
                ret.append(" (on all items)");
            }
            return ret.toString();
        }
        
        @Override
        public final boolean equals(Object obj) {
            if (obj instanceof Replace) {
                Replace other = (Replace)obj;
                if (Objects.equals(replacedLabel, other.replacedLabel) 
                        && Objects.equals(replacementLabels, other.replacementLabels) 
                        && Objects.equals(forAllItems, other.forAllItems)) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public final int hashCode() {
            return Objects.hash(replacedLabel, replacementLabels, forAllItems);
        }
    }

    public ArrayList<Add> adds = new ArrayList<>();
    public ArrayList<Remove> removes = new ArrayList<>();  
    public ArrayList<Replace> replaces = new ArrayList<>();    
    /**
     * Fqids of the entries the changes apply to; they are included in equality but not in
     * toString.
     */
    public ArrayList<Long> entryFqids = new ArrayList<>();

    public final void addAdd(LabelNameField addedLabel) {
        adds.add(new Add(addedLabel));
    }

    public final void addRemove(LabelNameField removedLabel, boolean fromAllItems) {
        removes.add(new Remove(removedLabel, fromAllItems));
    }

    /**
     * The LabelName overloads convert through LabelNameField.fromLabelName; the remove and replace
     * versions always pass true for the all-items flag.
     */
    public final void addAdd(LabelName add) {
        addAdd(LabelNameField.fromLabelName(add));
    }

    public final void addRemove(LabelName remove) {
        addRemove(LabelNameField.fromLabelName(remove), true);
    }

    public final void addReplace(Replacement<LabelName> replacement) {
        addReplace(LabelNameField.fromLabelName(replacement.getCurrent()), LabelNameField.fromLabelName(replacement.getNew()), true);
    }

    public final void addReplace(LabelNameField replacedLabel, List<LabelNameField> replacementLabels, boolean forAllItems) {
        replaces.add(new Replace(replacedLabel, replacementLabels, forAllItems));
    }

    /**
     * Wraps the single replacement in a one-element list, so replacementLabels is always a list
     * and never a lone value.
     */
    public final void addReplace(LabelNameField replacedLabel, LabelNameField replacementLabel, boolean forAllItems) {
        ArrayList<LabelNameField> replacementList = new ArrayList<>();
        replacementList.add(replacementLabel);
        addReplace(replacedLabel, replacementList, forAllItems);
    }    
    
    public final void addEntry(long fqid) {
        entryFqids.add(fqid);
    }    

    public final void addEntry(TractionId id) {
        // Unlike addEntries, this does no null or validity check, so a null id throws here.
        entryFqids.add(id.getFqid());
    }    

    public final void addEntries(Collection<TractionId> ids) {
        // A null or empty collection adds nothing; null and invalid ids are skipped and the order
        // is kept, so [a, null, invalidB, c] appends only the fqids of a and c.
        if (!CollectionsUtil.isNullOrEmpty(ids)) {
            ids.stream()
                .filter(Objects::nonNull)
                .filter(TractionId::isValid)
                .mapToLong(TractionId::getFqid)
                .boxed()
                .forEachOrdered(entryFqids::add);
        }
    }

    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();

        // wrote makes the "; " separator go before every item except the first across all three
        // lists, so one add and one remove give "added A; removed B", and three empty lists give
        // "".
        boolean wrote = false;
        for (Add a : adds) {
            if (wrote) {
                ret.append("; ");
            } else {
                wrote = true;
            }
            ret.append(a.toString());
        }
        for (Remove r : removes) {
            if (wrote) {
                ret.append("; ");
            } else {
                wrote = true;
            }
            ret.append(r.toString());
        }
        for (Replace r : replaces) {
            if (wrote) {
                ret.append("; ");
            } else {
                wrote = true;
            }
            ret.append(r.toString());
        }

        return ret.toString();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof MultiReclassifyDetails) {
            MultiReclassifyDetails otherDetails = (MultiReclassifyDetails)obj;
            // List equality depends on order, so the same changes added in a different order make
            // the records unequal.
            if (Objects.equals(adds, otherDetails.adds)
                    && Objects.equals(removes, otherDetails.removes)
                    && Objects.equals(replaces, otherDetails.replaces)
                    && Objects.equals(entryFqids, otherDetails.entryFqids)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(adds, removes, replaces, entryFqids);
    }

    /**
     * Hands the writer to the shared codec; this method does not flush or close it.
     */
    public final void save(Writer w) {
        xml.save(this, w);
    }
}
