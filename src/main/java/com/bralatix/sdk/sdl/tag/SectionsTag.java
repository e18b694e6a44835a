package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SectionsUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ArraysUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.function.FunctionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * A Tag that allows iteration over sections.
 */
public class SectionsTag extends LoopTag {
		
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
    public static final String VAR_SECTION = "current.Section";

	public SectionsTag(Configuration config) {
		super(config);
	}

    /**
     * The returned predicate keeps a section only when getActive is true for the given context,
     * so adding it as a filter drops inactive sections.
     */
    private static final Predicate<Section> activeFilter(final Context context) {
        return new Predicate<Section>() {
            @Override
			public final boolean test(Section section) {
                return section.getActive();
            }
        };
    }

    /**
     * Matches a section when its id or its title is in the set; include true keeps matches,
     * include false keeps everything else.
     */
    private static final class IncludeOrExcludeFilter implements Predicate<Section> {
        private final Collection<String> idsOrTitles;
        private final boolean include;

        private IncludeOrExcludeFilter(Collection<String> idsOrNames, boolean include) {
            this.idsOrTitles = idsOrNames;
            this.include = include;
        }

        @Override
		public final boolean test(Section section) {
            // A section not found by id or title yields !include, so an include filter drops it and
            // an exclude filter keeps it.
            return (!idsOrTitles.contains(section.getId())
                && !idsOrTitles.contains(section.getTitle())) ? !include : include;
        }
    }

	public static final void setCurrentSection( Scope scope, Section section ) {
		scope.setVariable( VAR_SECTION, section );
	}

	public static final Section getCurrentSection( Scope scope ) {
		return (Section) scope.getVariable( VAR_SECTION );
	}

	@Override
	public final void eval( Scope scope, PrintWriter out )
	throws IOException {
		
		// create a loop scope
		int loopcounter = 0;
		// The loop variables go into a child scope, so the outer scope never sees current.Section.
		Scope s = scope.create( this );
		
		// get an iterator with filtering applied by include/exclude attributes
		Iterator<? extends Section> iter = getFilteredSections(scope);
		
		// apply skip attribute (if any)
		applySkipAttribute( scope, iter );
		
		// extract max attribute (if any)
		int max = getMaxAttribute( scope );

		// loop over the sections
		while( iter.hasNext() ) {
		
			// set the current section
			setCurrentSection( s, iter.next() );
			
			// break conditions are first after/of and last max
			if (!shouldContinueLoop( loopcounter++, iter, s, max )) {
				break;
			}
			
			// eval children
			evalChildren( s, out );
		}
		
		// check the nones
		evalNones( loopcounter, s, out );
	}

	/**
	 * Include and exclude are exclusive: when include is present, exclude is never read. Ids and
	 * titles share one set, so either can name a section.
	 */
	private final Iterator<? extends Section> getFilteredSections(Scope scope) {
	    Iterator<? extends Section> sections = getSections(scope);
        
        List<Predicate<? super Section>> filters = new ArrayList<>();
        // extract include ids or titles
        String include = getAttributeValue(ATTR_INCLUDE, scope, null);
        if (include != null) {
            Set<String> inc = new HashSet<>();
            NativeTypeConversion.string2list(include, inc);
            filters.add(new IncludeOrExcludeFilter(inc, true));
        } else {
            // extract exclude ids or titles
            String exclude = getAttributeValue(ATTR_EXCLUDE, scope, null);
            if (exclude != null) {
                Set<String> exc = new HashSet<>();
                NativeTypeConversion.string2list(exclude, exc);
                filters.add(new IncludeOrExcludeFilter(exc, false));
            }
        }
        
        // add filter to exclude inactive sections if required
        if (!includeInactiveSections(scope)) {
            // create filter
            filters.add(activeFilter(scope.getContext()));
        }
        
        // create filtered iterator (if there are filters)
        return filters.isEmpty() ? sections
            : CollectionsUtil.filteredIterator(sections,
                FunctionsUtil.getFirstOrMultiFilter(filters));
    }

    /**
	 * Return the sections to iterate over.
	 */
	protected Iterator<? extends Section> getSections( Scope scope ) {

		// selection depends on 'type' attribute
        switch (getType(scope)) {
        case TYPE_NEWSPAGE:
            return ArraysUtil.iterator(SectionsUtil.getNewspageSections( scope.getContext(),
                    getDefaultProject(this, scope) ));
        case TYPE_FRONTPAGE:
            return scope.getContext().getJournal().getJournalProperties().getFrontpageSections(scope.getContext()).iterator();
        case TYPE_ENTRY:
            return ArraysUtil.iterator(EntrySections.getEntrySections(scope));
        case TYPE_PROFILE:
            return ArraysUtil.iterator(SectionsUtil.getProfileSections( scope.getContext(),
                    getDefaultUser(this, scope) ));
        case TYPE_VAR:
            // get the variable
            Object sectionsVar = scope.getVariable(VAR_SECTIONS);
            // if it is an array, then get an iterator over the elements
            if (sectionsVar instanceof Section[]) {
                return ArraysUtil.iterator((Section[]) sectionsVar);
            } else if (sectionsVar instanceof Iterator) {
                return (Iterator)sectionsVar;
            } else if (sectionsVar instanceof Iterable) {
                return ((Iterable)sectionsVar).iterator();
            }
            // unable to convert
            Debug.logWarning( this.getClass().getName() + "Unable to convert "+ sectionsVar +" to a Section Iterator." );
            return Collections.emptyIterator();
        default:
            // problem, type is unknown
            Debug.logWarning( this.getClass().getName() + "No type was provided to retrieve sections." );
            // fall through will return empty iterator
        }
        return Collections.emptyIterator();
	}
	
	/**
	 * A missing or unparseable attribute counts as false.
	 */
	protected boolean includeInactiveSections(Scope scope) {
	    return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_INACTIVE, scope, null), false);
	}
	
	/**
	 * An explicit type attribute wins; a blank one is inferred from the view configuration name,
	 * with frontpage as the fallback.
	 */
	private final String getType(Scope scope) {
	    String type = getAttributeValue( ATTR_TYPE, scope, null );
        if (StringUtils.isBlank(type)) {
            // work out what type based on the current context
            String viewtype = scope.getContext().getViewAssembly().getConfiguration().getName();
            // Both np and dashboard views resolve to newspage sections.
            if ("np".equals(viewtype) || "dashboard".equals(viewtype)) {
                type = TYPE_NEWSPAGE;
            } else if (PropNamespace.ns("userprofile", "dashboard").equals(viewtype)) {
                type = TYPE_PROFILE;
            } else if ("single".equals(viewtype)) {
                type = TYPE_ENTRY;
            } else {
                type = TYPE_FRONTPAGE;
            }
        }
        return type;
	}
}
