/*
 * Turns a search document into a map of named boost components and collapses them into one integer
 * boost. getBoostValue dispatches by type to the Entry, File or fallback component method, then
 * sums the components and clamps the sum between zero and the subclass's maximum. Static helpers
 * count an entry's references, labels, attachments, updates, comments and names, test for
 * particular labels or for labels and names from other projects, and cap counts with lt and btw,
 * giving subclasses raw numbers to weight.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collections;
import java.util.Map;

public abstract class AbstractDocumentBooster implements DocumentBooster {

	/**
	 * The same value is passed to getReferences for both incoming and outgoing counts.
	 */
	private static final int REFERENCES_COUNTED = 297;

	/**
	 * Null components are skipped, and the sum is clamped to [0, maximumPossibleBoost] before
	 * truncation to int. For example, components 3.5, -1.0 and null with a maximum of 10 sum to
	 * 2.5 and return 2, while a sum of 14 returns 10.
	 */
	public static final int getBoostComponentsSum(Map<String, Double> boostComponents, double maximumPossibleBoost) {
		if (CollectionsUtil.isNullOrEmpty(boostComponents)) {
			return 0;
		}

		double ret = 0;
		for (Double boost : boostComponents.values()) {
			if (boost == null) {
				continue;
			}
			ret += boost.doubleValue();
		}
		return (int) Math.max(0, Math.min(ret, maximumPossibleBoost));
	}

	//
	// FRAMEWORK METHODS
	//

	public static final int getOutgoingReferenceCount(Entry entry) {
		return entry.getReferences().getReferences(REFERENCES_COUNTED, Reference.DIRECTION_OUTGOING).size();
	}

	public static final int getIncomingReferenceCount(Entry entry) {
		return entry.getReferences().getReferences(REFERENCES_COUNTED, Reference.DIRECTION_INCOMING).size();
	}

	public static final int getLabelCount(Entry entry) {
		return entry.getAllLabels().getNormal().size();
	}

	public static final int getAttachmentCount(Entry entry) {
		return entry.getAttachmentCount();
	}

	public static final int getUpdateCount(Entry entry) {
		// Counts history ids beyond the first, so three ids give 2 updates; an empty history would
		// give -1.
		return entry.getHistoryIds().size() - 1;
	}

	public static final int getCommentCount(Entry entry) {
		return entry.getCommentCount();
	}

	public static final int getCommentThreadSize(Entry entry) {
		return entry.getCommentThread().getCount();
	}

	public static final boolean isHeadline(Entry entry) {
		// The headline, news and bulletin checks take their label names from i18n.core and require
		// an exact match with one of the entry's normal labels.
		return hasLabel(entry, i18n.core("label_headline"));
	}

	public static final boolean isNews(Entry entry) {
		return hasLabel(entry, i18n.core("label_news"));
	}

	public static final boolean isBulletin(Entry entry) {
		return hasLabel(entry, i18n.core("label_bulletin"));
	}

	/**
	 * The match is exact and case-sensitive, and name must be non-null because equals is called on
	 * it.
	 */
	public static final boolean hasLabel(Entry entry, String name) {
		LabelIterator labels = entry.getAllLabels().getNormal();
		while (labels.hasNext()) {
			Label label = labels.next();
			LabelName labelname = label.getLabelName();
			if (name.equals(labelname.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true at the first normal label whose project differs from the entry's own project;
	 * an entry with no labels gives false.
	 */
	public static final boolean hasOtherProjectLabel(Entry entry) {
		Project entryProject = entry.getTractionId().getProject();

		LabelIterator labels = entry.getAllLabels().getNormal();
		while (labels.hasNext()) {
			if (!entryProject.equals(labels.next().getLabelName().getProject())) {
				return true;
			}
		}
		return false;
	}

	public static final int getNameCount(Entry entry) {
		return entry.getPageNames().size();
	}

	/**
	 * Works like hasOtherProjectLabel but over the entry's page names.
	 */
	public static final boolean hasOtherProjectName(Entry entry) {
		Project entryProj = entry.getTractionId().getProject();
		PageNameIterator names = entry.getPageNames();
		while (names.hasNext()) {
			if (!entryProj.equals(names.next().getProject())) {
				return true;
			}
		}
		return false;
	}

	public static final boolean hasGlobalName(Entry entry) {
		PageNameIterator names = entry.getPageNames();
		while (names.hasNext()) {
			if (names.next().isGlobal()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only an Attachment with a non-null traction id qualifies; any other file, including an
	 * Attachment whose id is null, gives false.
	 */
	public static final boolean isAttachment(File file) {
		if (file instanceof Attachment && ((Attachment) file).getTractionId() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clamps count into [0, max]: lt(-3, 5) is 0, lt(3, 5) is 3 and lt(9, 5) is 5.
	 */
	public static final int lt(int count, int max) {
		if (count < 0) {
			return 0;
		} else if (count < max) {
			return count;
		} else {
			return max;
		}
	}

	/**
	 * Measures how far count has passed lowerBound, capped at the span width: btw(7, 5, 10) is
	 * lt(2, 5) = 2, and btw(12, 5, 10) is lt(7, 5) = 5.
	 */
	public static final int btw(int count, int lowerBound, int upperBound) {
		return lt(count - lowerBound, upperBound - lowerBound);
	}

	@Override
	public final int getBoostValue(Document document) {
		return getBoostComponentsSum(getBoostComponents(document), getMaximumBoostValue());
	}

	/**
	 * Entry is tested before File, and any other document type goes to getBoostComponentsOther.
	 */
	public final Map<String, Double> getBoostComponents(Document document) {
		if (document instanceof Entry) {
			return getBoostComponentsEntry((Entry) document);
		} else if (document instanceof File) {
			return getBoostComponentsFile((File) document);
		} else {
			return getBoostComponentsOther(document);
		}
	}

	//
	// OVERRIDE
	//

	/**
	 * Overridden by a concrete subclass to compute the boost value.
	 *
	 * @param entry
	 *            the entry being examined (never <code>null</code>)
	 * @return the calculated value
	 */
	public abstract Map<String, Double> getBoostComponentsEntry(Entry entry);

	/**
	 * Overridden by a concrete subclass to compute the boost value.
	 *
	 * @param file
	 *            the file being examined (never <code>null</code>)
	 * @return the calculated value
	 */
	public abstract Map<String, Double> getBoostComponentsFile(File file);

	//
	// OVERRIDE OPTIONAL
	//

	/**
	 * Optionally overridden by a concrete subclass to compute the boost value.
	 *
	 * @param document
	 *            the document being examined (never <code>null</code>)
	 * @return the calculated value (by default an empty map)
	 */
	public Map<String, Double> getBoostComponentsOther(Document document) {
		// With this default, documents that are neither entries nor files get a boost of 0,
		// because getBoostComponentsSum returns 0 for an empty map.
		return Collections.emptyMap();
	}
}
