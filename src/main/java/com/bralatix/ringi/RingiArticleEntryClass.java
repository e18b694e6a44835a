/*
 * Adds a read-only date type for an article's final review approval to an entry class. The date is
 * read from the entry's FullRequestData. getCustomStandardDate recognizes the type by name and
 * delegates to it, passing any other type to the superclass. The type cannot be authored: lookups
 * without a stored entry return null, and both apply methods throw.
 */
package com.bralatix.ringi;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import java.util.Date;

public final class RingiArticleEntryClass extends EntryClass {
	
	public static final String DATE_TYPE_NAME_RINGI_ARTICLE_FINAL_REVIEW_APPROVAL =
			"ringi_article_final_review_approval";
	public static final DateType DATE_TYPE_RINGI_ARTICLE_FINAL_REVIEW_APPROVAL =
			new DateType() {
				@Override
				public String getName() {
					return DATE_TYPE_NAME_RINGI_ARTICLE_FINAL_REVIEW_APPROVAL;
				}

				@Override
				public UTCDisplayDate getDateFromEntry(Entry entry) {
					// Returns null when the request has no final approval date yet, so callers
					// must accept a missing date.
					final Date finalApprovalTimeCreated = FullRequestData
							.getInstanceForArticle(entry).getFinalReviewApprovalDate();
					return (null == finalApprovalTimeCreated) ? null :
						SimplestUTCDisplayDate.createInstance(this, finalApprovalTimeCreated, false);
				}
				@Override
				public UTCDisplayDate getDateFromNewEntry(NewEntry newEntry) {
					// Here the date comes only from stored entries, so both of these lookups
					// report none.
					return null;
				}
				@Override
				public UTCDisplayDate getDateFromProperties(EntryClass entryClass, GetProperty properties) {
					return null;
				}
				@Override
				public boolean canBeAuthored() {
					return false;
				}
				@Override
				public void applyToEntry(NewContentEntry newEntry, UTCDisplayDate newValue) {
					throw new UnsupportedOperationException();
				}
				@Override
				public void applyToProperties(EntryClass entryClass, GetPutProperty properties,
						UTCDisplayDate newValue) {
					throw new UnsupportedOperationException();
				}};

	public RingiArticleEntryClass(Configuration configuration) {
		super(configuration);
	}
	
	@Override
	protected UTCDisplayDate getCustomStandardDate(Entry entry, DateType standardDateType) {
		// Matching by name means any DateType with this name is answered from the entry's request
		// data.
		if (DATE_TYPE_NAME_RINGI_ARTICLE_FINAL_REVIEW_APPROVAL
				.equals(standardDateType.getName()))
			return DATE_TYPE_RINGI_ARTICLE_FINAL_REVIEW_APPROVAL.getDateFromEntry(entry);
		return super.getCustomStandardDate(entry, standardDateType);
	}
}
