package com.bralatix.ringi.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.Copy;

public final class CopyRingiArticle extends Copy {

	public CopyRingiArticle(Configuration config) {
		super(config);
	}

	public final ViewActionDisplay createActionDisplay(final Context context) {
		return new CopyRingiArticleDisplay(context);
	}

	protected final class CopyRingiArticleDisplay extends Copy.Display {
		protected CopyRingiArticleDisplay(Context context) {
			super(context);
		}

		protected final void modifyGwtActionProperties(GetPutProperty properties, Entry contextEntry,
				FormFactory copyFormFactory) {
			// Attachments and labels are never carried over, whatever the base copy display set in
			// this namespace.
			GetPutProperty copy = properties.getNamespace("copy");
			// Never copy attachments or labels as a part of a normal ringi article copy!
			copy.putBooleanProperty("loadAttachments", false);
			copy.putBooleanProperty("loadLabels", false);
			// Identify the source article of the copy by its original ID
			properties.putLongProperty("ringi_article_copy_source", contextEntry.getOriginalId().getFqid());
			// Also pass the name and project of the source article so that the
			// dialog shows what it is copying
			properties.putProperty(
					"html",
					contextEntry.getTractionId().getName());
			properties.putProperty(
					"project",
					contextEntry.getContainingProject().getName());
			
			
			// Clear the decision date and default the project to the source
			// article's project.
			GetPutProperty actionFormDefaults = properties.getNamespace("default");
			
			// An empty default clears the decision date so the copy does not inherit the source's
			// decision.
			actionFormDefaults.putProperty(
					"property_ringi_decision_made_date", "");
			
			actionFormDefaults.putProperty("project", contextEntry
					.getContainingProject().getName());
		}
	}

	@Override
	protected final boolean isApplicable(Entry entry) {
		// Restricts copying to entries of the "ringi_article" entry class on top of the base
		// conditions.
		return super.isApplicable(entry)
				&& "ringi_article".equals(entry.getEntryClass().getName());
	}
}
