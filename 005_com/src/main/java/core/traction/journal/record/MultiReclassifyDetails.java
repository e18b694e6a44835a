/*
 * The add methods wrap each call in an Add, Remove or Replace and append it to one of three lists,
 * while the entries involved are appended separately as fqids. toString prints all adds, then all
 * removes, then all replaces, so the text is grouped by kind rather than by call order. equals and
 * hashCode compare the four lists element by element, so both order and duplicates matter. save
 * writes the whole object as XML through one codec shared by every instance.
 */
package core.traction.journal.record;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.JAXBCodec;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A class for accumulating a set of reclassification actions for the tags
 * applied to multiple entries.  It records which tags have been added,
 * removed or replaced, whether each change affects all of the selected
 * entries, and which entries were involved, so that journal details like
 * "added <foo>" can be given.
 */
@XmlRootElement
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class MultiReclassifyDetails
{

    /**
     * One added label; equality and hash depend only on that label, so two adds of the same label
     * are equal.
     */
    @XmlType
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class Add
    {
        public LabelNameField addedLabel;

        /**
         * Leaves addedLabel null until it is set.
         */
        public Add()
        {
            // For JAXB
        }

        public Add(LabelNameField addedLabel)
        {
            this.addedLabel = addedLabel;
        }

        @Override
        public final String toString()
        {
            // A null label prints as "added null", since string concatenation renders null that
            // way.
            return "added " + addedLabel;
        }

        @Override
        public final boolean equals(Object other)
        {
            // instanceof is false for null, so equals(null) returns false without a cast.
            if (!(other instanceof Add))
                return false;
            else if (!Objects.equals(addedLabel, ((Add) other).addedLabel))
                return false;
            return true;
        }

        @Override
        public final int hashCode()
        {
            return Objects.hash(addedLabel);
        }
    }

    @XmlType
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class Remove
    {
        public LabelNameField removedLabel;
        /**
         * Part of equality, so the same label removed with different flags gives two distinct
         * Remove values.
         */
        public boolean fromAllItems;

        public Remove()
        {
            // For JAXB
        }

        public Remove(LabelNameField removedLabel, boolean fromAllItems)
        {
            this.removedLabel = removedLabel;
            this.fromAllItems = fromAllItems;
        }

        @Override
        public final String toString()
        {
            String ret = "removed " + removedLabel;
            // For a label printing as foo with the flag set, the result is "removed foo (from all
            // items)".
            if (fromAllItems)
                ret += " (from all items)";
            return ret;
        }

        @Override
        public final boolean equals(Object other)
        {
            if (!(other instanceof Remove))
                return false;
            Remove otherRemove = (Remove) other;

            if (!Objects.equals(removedLabel, otherRemove.removedLabel))
                return false;
            else if (!(fromAllItems == otherRemove.fromAllItems))
                return false;
            return true;
        }

        @Override
        public final int hashCode()
        {
            return Objects.hash(removedLabel, fromAllItems);
        }
    }

    /**
     * A label replaced with one or more other labels, reported as a
     * replacement instead of separate "added <foo>" and "removed <bar>".
     */
    @XmlType
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class Replace
    {
        public LabelNameField replacedLabel;
        /**
         * Can be null when built by the no-argument constructor; toString checks for that before
         * joining.
         */
        public ArrayList<LabelNameField> replacementLabels;
        public boolean forAllItems;

        public Replace()
        {
            // For JAXB
        }

        public Replace(LabelNameField replacedLabel, List<LabelNameField> replacementLabels,
            boolean forAllItems)
        {
            this.replacedLabel = replacedLabel;
            // Copies the caller's list so that later changes to the argument do not alter this
            // record; a null argument throws NullPointerException here.
            this.replacementLabels = new ArrayList<LabelNameField>(replacementLabels);
            this.forAllItems = forAllItems;
        }

        @Override
        public String toString()
        {
            StringBuilder ret = new StringBuilder();
            ret.append("replaced ");
            ret.append(replacedLabel);
            // A null or empty list prints no brackets; foo replaced by bar on all items gives
            // "replaced foo with [bar] (on all items)".
            if (!CollectionsUtil.isNullOrEmpty(replacementLabels)) {
                ret.append(" with [");
                StringUtil.JOINER_COMMA_WITH_SPACE.appendTo(ret, replacementLabels);
                ret.append("]");
            }
            if (forAllItems)
                ret.append(" (on all items)");
            return ret.toString();
        }

        @Override
        public final boolean equals(Object other)
        {
            if (!(other instanceof Replace))
                return false;
            Replace otherReplace = (Replace) other;

            if (!Objects.equals(replacedLabel, otherReplace.replacedLabel))
                return false;
            // List equality follows element order, so the same replacements in a different order
            // are unequal.
            if (!Objects.equals(replacementLabels, otherReplace.replacementLabels))
                return false;
            // The booleans are autoboxed here, which gives the same result as comparing them with
            // ==.
            if (!Objects.equals(forAllItems, otherReplace.forAllItems))
                return false;
            return true;
        }

        @Override
        public final int hashCode()
        {
            return Objects.hash(replacedLabel, replacementLabels, forAllItems);
        }
    }

    /**
     * Built once for the classes in this record package; save uses it.
     */
    public static final JAXBCodec<MultiReclassifyDetails> xml =
        JAXBCodec.forPackagesAndSchema("core.traction.journal.record", null);

    /**
     * The no-argument constructor starts all four lists empty, so the add methods can append
     * without null checks.
     */
    public ArrayList<Add> adds;
    public ArrayList<Remove> removes;
    public ArrayList<Replace> replaces;

    /**
     * Entries are kept as long fqids, in call order, and are not included in toString.
     */
    public ArrayList<Long> entryFqids;

    public MultiReclassifyDetails()
    {
        adds = new ArrayList<Add>();
        removes = new ArrayList<Remove>();
        replaces = new ArrayList<Replace>();

        entryFqids = new ArrayList<Long>();
    }

    public final void addAdd(LabelNameField addedLabel)
    {
        adds.add(new Add(addedLabel));
    }

    public final void addRemove(LabelNameField removedLabel, boolean fromAllItems)
    {
        removes.add(new Remove(removedLabel, fromAllItems));
    }

    public final void addReplace(LabelNameField replacedLabel, List<LabelNameField> replacementLabels,
        boolean forAllItems)
    {
        replaces.add(new Replace(replacedLabel, replacementLabels, forAllItems));
    }

    /**
     * Wraps the single replacement in a one-element list; the list constructor of Replace then
     * copies it again.
     */
    public final void addReplace(LabelNameField replacedLabel, LabelNameField replacementLabel,
        boolean forAllItems)
    {
        ArrayList<LabelNameField> replacementList = new ArrayList<LabelNameField>();
        replacementList.add(replacementLabel);
        addReplace(replacedLabel, replacementList, forAllItems);
    }

    public final void addEntry(long fqid)
    {
        // Duplicates are not filtered, so adding the same fqid twice stores it twice.
        entryFqids.add(fqid);
    }

    public final void addEntry(TractionId id)
    {
        // Stores only the id's fqid, so id must be non-null.
        entryFqids.add(id.getFqid());
    }

    @Override
    public final String toString()
    {
        StringBuilder ret = new StringBuilder();
        // The flag puts "; " before every part after the first; one add foo and one remove bar
        // give "added foo; removed bar", and empty lists give "".
        boolean wrote = false;

        for (Add a : adds) {
            if (wrote)
                ret.append("; ");
            else
                wrote = true;
            ret.append(a.toString());
        }

        for (Remove r : removes) {
            if (wrote)
                ret.append("; ");
            else
                wrote = true;
            ret.append(r.toString());
        }

        for (Replace r : replaces) {
            if (wrote)
                ret.append("; ");
            else
                wrote = true;
            ret.append(r.toString());
        }
        return ret.toString();
    }

    @Override
    public final boolean equals(Object other)
    {
        if (!(other instanceof MultiReclassifyDetails))
            return false;
        MultiReclassifyDetails otherDetails = (MultiReclassifyDetails) other;

        // Each list comparison depends on order, so the same actions recorded in a different
        // sequence make the objects unequal.
        if (!Objects.equals(adds, otherDetails.adds))
            return false;
        else if (!Objects.equals(removes, otherDetails.removes))
            return false;
        else if (!Objects.equals(replaces, otherDetails.replaces))
            return false;
        else if (!Objects.equals(entryFqids, otherDetails.entryFqids))
            return false;
        return true;
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(adds, removes, replaces, entryFqids);
    }

    public final void save(Writer w)
    {
        // Serializes this whole object, including entryFqids, to the given writer.
        xml.save(this, w);
    }
}
