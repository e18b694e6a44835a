package com.valbetia.grsprfctracker.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.ForwardingLabelNameBucket;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringSplitUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract adaptation of CountryLabelNameBucket to allow for use of bucket with
 * entry specific projects.
 * 
 * A delegate provides rapid-selector format. The base implementation transparently
 * prefix project name.
 */
public abstract class EntryProjectScopedLabelNameBucket extends ForwardingLabelNameBucket {

	public EntryProjectScopedLabelNameBucket(final Configuration config) {
		super(config);
	}

	@Override
	public List<? extends LabelName> loadFromFormField(final Context context, final GetProperty fieldStore,
			final Project project) {

		// With no project there is nothing to qualify names with, so the delegate parses the raw
		// field as is.
		if (project == null) {
			return super.loadFromFormField(context, fieldStore, null);
		}

		final List<LabelName> ret = new ArrayList<>();

		// simple text field or complex <field>.N multi-value text pattern

		final List<String> stringList = new ArrayList<>();
		// Type 1 reads the bare field as one text value; type 2 reads the field.N multi-value
		// pattern when no bare value exists.
		final int listType = fieldStore.hasProperty(null) ? 1 : 2;
		SimpleProperties.loadList(fieldStore, null, stringList, listType);

		/*
		 * this is a delegate for rapid-text, so strip out any rapid-selector formatting
		 * markers we may see (this gets complicated pretty quickly). Then parse the
		 * values to support everything that rapid-select does, in particular the
		 * shortname --> fullname map and "+" imply creates (though the later is not
		 * particularly useful here)
		 */
		for (final String value : stringList) {
			// parse quoted / delimiter list
			for (String part : StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(value)) {
				// apply the convert to a full string

				part = getFixedPart(part, project);
				// Each part may resolve to several label names, so all of them are added rather
				// than just the first.
				ret.addAll(getLabelNames(context, part, project));
			}
		}
		return ret;
	}

	/**
	 * Rewrites a short name into project-qualified form, e.g. "+My Tag" in project P becomes
	 * "+\"::P:My Tag\"" and "x" becomes "::P:x".
	 */
	private final String getFixedPart(String part, final Project project) {
		// Quotes are removed first and added back only around the full qualified name, so an inner
		// quote never ends up mid-string.
		part = part.replaceAll("\"", "");

		// if the name is already project-qualified ("::"), do not parse it further
		if (part.contains("::")) {
			return part;
		}

		// The create marker must stay outermost, outside any quotes, so it is removed here and
		// prefixed last.
		boolean isNew = false;

		// strip the implied create marker for now and re-add it at the end
		if (part.startsWith("+")) {
			isNew = true;
			part = part.substring(1);
		}

		// if the short name does not start with a colon, prefix with a ":"
		// to get the ::<project>:<name> mapping
		if (!part.startsWith(":")) {
			part = ":" + part;
		}

		boolean requiresQuotes = false;

		// if the label has spaces, re-add the quotes
		if (part.contains(" ")) {
			requiresQuotes = true;
		}

		// A leading ":" is guaranteed by now, so this always yields "::<project>:<name>".
		part = "::" + project.getName() + part;

		if (requiresQuotes) {
			part = "\"" + part + "\"";
		}

		if (isNew) {
			part = "+" + part;
		}

		return part;
	}
}
