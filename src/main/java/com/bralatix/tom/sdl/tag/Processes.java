/*
 * Extends the configured-entries query tag so that, when a process project can be resolved, its
 * search also carries the '+:process' label of that project. getProcessProject picks the project,
 * getProcessLabelName parses the label against it, and getProcessTagSearchModification wraps the
 * label as a search modification. A null at any step leaves the inherited defaults untouched.
 */
package com.bralatix.tom.sdl.tag;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.query.StickyJournalRequestModifications.SearchExpressionTextFormat;
import com.bralatix.sdk.query.StickyJournalRequestModifications.SearchModification;
import com.bralatix.sdk.query.StickyJournalRequestModifications.SearchModificationType;
import com.bralatix.sdk.query.tag.ConfiguredEntries;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collections;

public final class Processes extends ConfiguredEntries {
	public Processes(Configuration config) {
		super(config);
	}
	
	
	@Override
	protected final Iterable<SearchModification> getStandardSearchModifications(Scope scope) {
		SearchModification processTagSearch = getProcessTagSearchModification(scope);
		Iterable<SearchModification> defaults = super.getStandardSearchModifications(scope);
		if(processTagSearch == null) {
			return defaults;
		}
		// Iterables.concat gives a lazy view with the inherited defaults first and the process
		// label modification last.
		return Iterables.concat(defaults, Collections.singletonList(processTagSearch));
	}

	
	private final SearchModification getProcessTagSearchModification(Scope scope) {
		LabelName ln = getProcessLabelName(scope);
		if(ln == null) {
			return null;
		}
		return SearchModification.createInstance(SearchModificationType.ADD_CONJUNCTION_OR_SET, 
				SearchExpressionTextFormat.INFIX, 
				ln.getRapidSelectorFormat());
	}

	private final LabelName getProcessLabelName(Scope scope) {
		Project processProject = getProcessProject(scope);
		if(processProject == null) {
			return null;
		}
		try {
			return scope.getContext().getRapidSelector().parseLabelName("+:process", processProject);
		} catch (UnrecognizedLabelException e) {
			return null;
		}
	}

	private final Project getProcessProject(Scope scope) {
		// An explicit processProj attribute takes priority, and an invalid project name yields
		// null instead of falling back to the request's project; without the attribute, the
		// current journal request's getOnlyProject is used.
		String processProjStr = getAttributeValue("processProj", scope);
		if(processProjStr != null) {
			Project processProject = scope.getContext().getSdkFactory().createProject(processProjStr);
			if(processProject.isValid()) {
				return processProject; 
			}else {
				return null;
			}
		}else {
			return scope.getCurrentJournalRequest().getOnlyProject();
		}
	}
				
}
