/*
 * Loops over the sections of the current context, taking them from a source chosen by the type
 * attribute or, when that is blank, by the view configuration's name. getValues fetches them
 * through getSections, keeps only those matching an include list or, failing that, not matching an
 * exclude list, and drops inactive sections unless includeinactive is true. For each iteration
 * modifyScope makes the section the scope's current section. When the source gives null, getValues
 * returns null without filtering.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.EntrySections;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.bralatix.sdk.util.SectionsUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * A general-purpose tag that retrieves the sections for the current Context.
 * 
 * 
 */
public class SectionsTag extends SimpleIteratorLoopTag<Section> {
	public SectionsTag(Configuration config) {
		super(config);
	}


	public static final String ATTR_INCLUDE = "include";
	public static final String ATTR_EXCLUDE = "exclude";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_VAR = "variable";
	public static final String ATTR_INCLUDE_INACTIVE = "includeinactive";

	public static final String TYPE_FRONTPAGE = "frontpage";
	public static final String TYPE_NEWSPAGE = "newspage";
	public static final String TYPE_ENTRY = "entry";
	public static final String TYPE_PROFILE = "profile";
	public static final String TYPE_VAR = "variable";

	public static final String VAR_SECTIONS = "current.Sections";

	/**
	 * Passes a section when its id or its title is in the collection, so one list may mix both;
	 * with {"news", "s12"} a section titled "news" or with id "s12" passes.
	 */
	private static final class SectionIdOrTitleFilter
			implements Predicate<Section> {
		private final Collection<String> idsOrTitles;

		private SectionIdOrTitleFilter(Collection<String> idsOrNames) {
			this.idsOrTitles = idsOrNames;
		}

		@Override
		public final boolean test(Section section) {
			return idsOrTitles.contains(section.getId())
					|| idsOrTitles.contains(section.getTitle());
		}
	}

	@Override
	protected final Iterable<? extends Section> getValues(Scope scope,
			Scope localScope) {
		Iterable<? extends Section> sections = getSections(scope);

		if (sections == null) {
			return null;
		}

		// All filters must pass together; include takes precedence, so when both include and
		// exclude are set the exclude list is ignored.
		List<Predicate<Section>> filters = new ArrayList<>();

		String include = getAttributeValue(ATTR_INCLUDE, scope, null);
		if (include != null) {
			Set<String> inc = new HashSet<>();
			NativeTypeConversion.string2list(include, inc);
			filters.add(new SectionIdOrTitleFilter(inc));
		} else {
			String exclude = getAttributeValue(ATTR_EXCLUDE, scope, null);
			if (exclude != null) {
				Set<String> exc = new HashSet<>();
				NativeTypeConversion.string2list(exclude, exc);
				filters.add(new SectionIdOrTitleFilter(exc).negate());
			}
		}

		if (!includeInactiveSections(scope)) {
			filters.add(Section::getActive);
		}

		// With no filter the source iterable is returned unchanged instead of being wrapped.
		if (filters.isEmpty()) {
			return sections;
		}

		// Iterables.filter returns a lazy view, so the combined predicate runs on each section as
		// the loop advances rather than up front.
		return Iterables.filter(sections,
				PredicatesUtil.<Section> and(filters)::test);
	}

	@Override
	protected void modifyScope(Scope scope, @SuppressWarnings("unused") Iterable<? extends Section> sections,
			Section section, int loopCounter) {
		scope.setCurrentSection(section);
	}

	@SuppressWarnings("unchecked")
	protected Iterable<? extends Section> getSections(Scope scope) {
		String type = getType(scope);
		// A type that matches no case leaves the switch and reaches the warning and null return
		// below.
		switch (type) {
		case TYPE_NEWSPAGE:
			return SectionsUtil.getNewspageSections(scope.getContext(),
					getDefaultProject(this, scope));
		case TYPE_FRONTPAGE:
			return scope.getContext().getJournal().getJournalProperties().getFrontpageSections(scope.getContext());
		case TYPE_ENTRY:
			return EntrySections.getEntrySections(this, scope);
		case TYPE_PROFILE:
			return SectionsUtil.getProfileSections(scope.getContext(),
					getDefaultUser(this, scope));
		case TYPE_VAR:
			// The variable may hold a Section array or any Iterable; the Iterable is cast without
			// checking its elements, so a wrong element type only shows up later in the loop.
			Object sectionsVar = scope.getVariable(getVariableName(scope));
			if (sectionsVar instanceof Section[]) {
				return Arrays.asList((Section[]) sectionsVar);
			} else if (sectionsVar instanceof Iterable) {
				return (Iterable<? extends Section>) sectionsVar;
			} else {
				Debug.logWarning(getClass().getName()
						+ "Unable to convert " + sectionsVar
						+ " to a Section Iterator.");
				return null;
			}
		}
		Debug.logWarning(getClass().getName()
				+ "No type was provided to retrieve sections.");
		return null;
	}

	/**
	 * Defaults to false, so inactive sections are filtered out unless the attribute is set to
	 * true.
	 */
	protected boolean includeInactiveSections(Scope scope) {
		return NativeTypeConversion.stringToBoolean(
				getAttributeValue(ATTR_INCLUDE_INACTIVE, scope, null), false);
	}

	protected String getType(Scope scope) {
		String type = getAttributeValue(ATTR_TYPE, scope, null);
		// With no type attribute the view configuration name decides: "np" or "dashboard" give
		// newspage, the namespaced userprofile dashboard name gives profile, "single" gives entry,
		// and any other name gives frontpage.
		if (StringUtils.isBlank(type)) {
			String viewtype = scope.getContext().getViewAssembly().getConfiguration()
					.getName();
			if ("np".equals(viewtype) || "dashboard".equals(viewtype)) {
				return TYPE_NEWSPAGE;
			} else if (SimplePropertyNameMapper.ns("userprofile", "dashboard").equals(viewtype)) {
				return TYPE_PROFILE;
			} else if ("single".equals(viewtype)) {
				return TYPE_ENTRY;
			}

			return TYPE_FRONTPAGE;
		} else
			return type;
	}

	/**
	 * Only read for the variable type; falls back to current.Sections when the attribute is
	 * absent.
	 */
	protected String getVariableName(Scope scope) {
		return getAttributeValue(ATTR_VAR, scope, VAR_SECTIONS);
	}
}
