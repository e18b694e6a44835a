/*
 * Checks the form's request before its sources are created, and provides URL and project helpers
 * that TagFilterSource also uses. onBeforeCreateSources reads the "url" form property, parses it
 * with getUrl, and accepts only "cat" or "addcatpresent" views with a non-blank cat and at least
 * one label name. If the URL names projects, the context's default journal request is replaced by
 * a copy restricted to them. Any failed check raises MessageException.
 */
package com.bralatix.tagfilter.data;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class TagFilterForm extends Form {
	public static final TractionUrl getUrl(Context context, final String urlSpec) {
		// When there is no '?', q is -1, which indexOf treats as 0, so "#/" is searched from the
		// start; for "page#/cat" the result is the read-only form action followed by "?type=cat",
		// and any other spec is parsed unchanged.
		int q = urlSpec.indexOf('?');
		int p = urlSpec.indexOf("#/", q);
		String _urlSpec = (q == -1) && (p != -1) ?
				TractionUrlGenerator.getReadOnlyFormAction() + '?' + "type" + '=' + urlSpec.substring(p+2) :
					urlSpec;
		return context.getSdkFactory().parseUrl(_urlSpec);
	}

	public static final Set<? extends Project> getProjects(final Context context, final CTractionUrl url) {
		// Returns null for a blank proj; callers treat null as no project restriction.
		String proj = url.getProj();
		return StringUtils.isBlank(proj) ?
				null :
					context.getSdkFactory().createProjectsFromIdsOrNames(proj);
	}

	public TagFilterForm(Context context, FormDefinition definition) {
		super(context, definition);
	}

	@Override
	public final void onBeforeCreateSources(GetPutProperty formValues) {
		GetPutProperty formProperties = this.definition.getFormProperties();
		String urlSpec = formProperties.getProperty("url");
		if (StringUtils.isBlank(urlSpec)) {
			throw new MessageException("Missing current URL");
		}
		final CTractionUrl url = getUrl(context, urlSpec);
		switch(url.getType()) {
		case "cat":
		case "addcatpresent":
			String cat = url.getCat();
			if (StringUtils.isBlank(cat)) {
				throw new MessageException("No tags for tag view.");
			}

			//Restrict the default journal request to the projects of the current view's URL
			Set<? extends Project> targetProjects = getProjects(context, url);
			if (targetProjects != null) {
				// The restriction is set on a copy, which then replaces the context's default
				// request.
				JournalRequest jreq = context.getDefaultJournalRequest().copy();
				jreq.setProjects(targetProjects);
				context.setDefaultJournalRequest(jreq);
			}

			Set<? extends LabelName> labelNames = url.getLabelNames();
			if (labelNames == null || labelNames.isEmpty()) {
				throw new MessageException("Failed to resolve main tag for this tag filter form.");
			}
			break;
		default:
			// Any other view type rejects the form outright.
			throw new MessageException("This type of view does not support the tag filter form.");
		}
	}
}
