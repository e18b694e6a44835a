package com.bralatix.sdk.search;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collections;
import java.util.Map;

/**
 * Provides implementation infrastructure to implement an {@link DocumentBooster}.
 */
public abstract class AbstractDocumentBooster implements DocumentBooster {

    // reference subtype mask passed to getReferences(...)
    private static final int REFERENCES_COUNTED = 297;
    
    /**
     * Calculate the capped sum of boosts in a collection of separately named boost components.
     * <p>
     * Components with a {@code null} value are skipped, and the sum is kept between
     * zero and the given {@code maximumPossibleBoost}.
     * 
     * @param boostComponents the collection a boost components to sum.
     * @param maximumPossibleBoost the produced sum is truncated to be no larger than this value.
     * @return the calculated boost, kept between zero and {@code maximumPossibleBoost}
     */
    public static final int getBoostComponentsSum ( Map<String,Double> boostComponents , double maximumPossibleBoost ) {
        // A null or empty map yields 0 without consulting the maximum.
        if ( CollectionsUtil.isNullOrEmpty(boostComponents) ) return 0;
        double ret = 0;
        for ( Double boost : boostComponents.values() ) {
            // Null components are skipped rather than treated as an error, so a booster can leave
            // a component out by mapping it to null.
            if ( boost == null ) continue;
            ret += boost;
        }
        // The double sum is clamped before the cast, so a negative total yields 0 and a fractional
        // total is truncated, e.g. 2.0 + 1.7 = 3.7 gives 3 when the maximum is 10.
        return (int) Math.max(0,Math.min(ret,maximumPossibleBoost));
    }

    /**
     * Get the number of counted outgoing references from the given entry.
     * 
     * @param entry the {@code Entry} to count outgoing references from
     * @return the count of outgoing references from the given entry
     */
    public static final int getOutgoingReferenceCount ( Entry entry ) {
        // direction 2: outgoing
        return entry.getReferences().getReferences(REFERENCES_COUNTED,2).size();
    }

    /**
     * Get the number of counted incoming references to the given entry.
     * 
     * @param entry the {@code Entry} to count incoming references to
     * @return the count of incoming references to the given entry
     */
    public static final int getIncomingReferenceCount ( Entry entry ) {
        // direction 1: incoming
        return entry.getReferences().getReferences(REFERENCES_COUNTED,1).size();
    }

    /**
     * Get the number of normal labels an entry has.
     * 
     * @param entry the entry to count the number of labels of
     * @return the number of labels for the entry.
     */
    public static final int getLabelCount ( Entry entry ) {
        return entry.getAllLabels().getNormal().size();
    }

    public static final int getAttachmentCount ( Entry entry ) {
        return entry.getAttachmentCount();
    }

    public static final int getUpdateCount ( Entry entry ) {
        // The first history id is the original version, so an entry that was never edited yields
        // 0; with three ids it yields 2.
        return entry.getHistoryIds().size() - 1;
    }

    public static final int getCommentCount ( Entry entry ) {
        return entry.getCommentCount();
    }

    public static final int getCommentThreadSize ( Entry entry ) {
        return entry.getCommentThread().getCount();
    }

    public static final boolean isHeadline ( Entry entry ) {
        return hasLabel(entry,i18n.core("label_headline"));
    }

    public static final boolean isNews ( Entry entry ) {
        return hasLabel(entry,i18n.core("label_news"));
    }

    public static final boolean isBulletin ( Entry entry ) {
        return hasLabel(entry,i18n.core("label_bulletin"));
    }

    /**
     * Matching is on the label name only and compares with equals, so case must match and the
     * project of the label is ignored.
     */
    public static final boolean hasLabel ( Entry entry , String name ) {
        LabelIterator labels = entry.getAllLabels().getNormal();
        while ( labels.hasNext() ) {
            Label label = labels.nextLabel();
            LabelName labelname = label.getLabelName();
            if ( name.equals(labelname.getName()) ) return true;
        }
        return false;
    }

    /**
     * True as soon as one normal label belongs to a project other than the entry's own; an entry
     * with no labels yields false.
     */
    public static final boolean hasOtherProjectLabel ( Entry entry ) {
        Project entryProject = entry.getTractionId().getProject();
        LabelIterator labels = entry.getAllLabels().getNormal();
        while ( labels.hasNext() ) {
            if ( ! entryProject.equals(labels.nextLabel().getLabelName().getProject()) ) return true;
        }
        return false;
    }

    public static final int getNameCount ( Entry entry ) {
        return entry.getPageNames().size();
    }

    /**
     * True as soon as one page name belongs to a project other than the entry's own; an entry with
     * no names yields false.
     */
    public static final boolean hasOtherProjectName ( Entry entry ) {
        Project entryProj = entry.getTractionId().getProject();
        PageNameIterator names = entry.getPageNames();
        while ( names.hasNext() ) {
            if ( ! entryProj.equals(names.next().getProject()) ) return true;
        }
        return false;
    }

    public static final boolean hasGlobalName ( Entry entry ) {
        PageNameIterator names = entry.getPageNames();
        while ( names.hasNext() ) {
            if ( names.next().isGlobal() ) return true;
        }
        return false;
    }

    public static final boolean isAttachment ( File file ) {
        if ( ! (file instanceof Attachment) ) return false;
        // An attachment without a traction id is not counted as an attachment.
        if ( ((Attachment)file).getTractionId() == null ) return false;
        return true;
    }

    /**
     * Clamps count into 0..max, e.g. lt(-3,5) is 0, lt(3,5) is 3 and lt(9,5) is 5.
     */
    public static final int lt ( int count , int max ) {
        if ( count < 0 ) return 0;
        if ( count < max ) return count;
        return max;
    }

    /**
     * Measures how far count is above lowerBound, capped at the width of the range, e.g.
     * btw(12,10,15) is 2 and btw(20,10,15) is 5.
     */
    public static final int btw ( int count , int lowerBound , int upperBound ) {
        return lt(count-lowerBound, upperBound-lowerBound);
    }

    @Override
    public final int getBoostValue ( Document document ) {
        return getBoostComponentsSum(getBoostComponents(document),getMaximumBoostValue());
    }

    /**
     * Entry is tested before File, so a document that is both is boosted as an entry.
     */
    public final Map<String,Double> getBoostComponents ( Document document ) {
        if ( document instanceof Entry ) return getBoostComponentsEntry((Entry)document);
        else if ( document instanceof File ) return getBoostComponentsFile((File)document);
        else return getBoostComponentsOther(document);
    }

    public abstract Map<String,Double> getBoostComponentsEntry ( Entry entry );

    public abstract Map<String,Double> getBoostComponentsFile ( File file );

    /**
     * The default contributes no components, so other document types get a boost of 0.
     */
    public Map<String,Double> getBoostComponentsOther ( Document document ) {
        return Collections.emptyMap();
    }

}
