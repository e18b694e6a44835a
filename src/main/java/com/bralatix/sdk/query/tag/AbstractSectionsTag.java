/*
 * Loops over the subclass's sections, filtered by the include, exclude and includeinactive
 * attributes, and makes each one the current section for its pass. getValues fetches the list from
 * the parent scope, builds one combined predicate in getFilter and asks the list for a filtered
 * copy.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public abstract class AbstractSectionsTag extends IteratorLoopTag<Section, SectionList>
{
    // available attributes
    public static final String ATTR_INCLUDE = "include";
    public static final String ATTR_EXCLUDE = "exclude";
    /**
     * Unless true, inactive sections are dropped, even ones named in include.
     */
    public static final String ATTR_INCLUDE_INACTIVE = "includeinactive";

    public AbstractSectionsTag(Configuration pConfig)
    {
        super(pConfig);
    }

    protected abstract SectionList getSections(Scope pScope);
    
    protected boolean includeInactiveSections(Scope pScope) {
        return getBooleanAttributeValue(ATTR_INCLUDE_INACTIVE, pScope);
    }
    
    @Override
    protected final SectionList getValues(Scope pParent, Scope pLocalScope)
    {
        SectionList sections = getSections(pParent);
        // A null list passes through as null; an empty list is returned without reading any filter
        // attributes.
        if (sections == null) return null;
        else if (sections.isEmpty()) {
            return sections;
        }
        else {
            return sections.getFiltered(getFilter(pParent, pLocalScope));
        }
    }
    
    private final Predicate<? super Section> getFilter(Scope pParent, Scope pLocalScope)
    {
        List<Predicate<Section>> filters = new ArrayList<>();
        
        // include wins: when both attributes are set, exclude is never read.
        String includeList = getAttributeValue(ATTR_INCLUDE, pParent, null);
        if (includeList != null) {
            Set<String> inc = new HashSet<>();
            NativeTypeConversion.string2list(includeList, inc);
            // For example, include listing "intro" keeps a section whose id or title equals
            // "intro"; exclude with the same list keeps every other section.
            filters.add(new SectionIdOrTitleFilter(inc));
        }
        else {
            String excludeList = getAttributeValue(ATTR_EXCLUDE, pParent, null);
            if (excludeList != null) {
                Set<String> exc  = new HashSet<>();
                NativeTypeConversion.string2list(excludeList, exc);
                filters.add(new SectionIdOrTitleFilter(exc).negate());
            }
        }
        
        // filter out inactive sections
        if (!includeInactiveSections(pParent)) {
            filters.add(Section::getActive);
        }
        
        // Null only when includeinactive is true and neither include nor exclude is given.
        return (filters.isEmpty() ? null : PredicatesUtil.and(filters));
    }

    @Override
    protected void modifyScope(Scope pScope, SectionList pSectionList, Section pSection, int pLoopCount)
    {
        pScope.setCurrentSection(pSection);
    }
    
    
    
    private static final class SectionIdOrTitleFilter implements Predicate<Section>
    {
        private final Collection<String> idsOrTitles;

        private SectionIdOrTitleFilter(Collection<String> pIdsOrNames)
        {
            idsOrTitles = pIdsOrNames;
        }

        @Override
        public final boolean test(Section pSection)
        {
            // Exact, case-sensitive matching against either the id or the title.
            if (idsOrTitles.contains(pSection.getId())
            || idsOrTitles.contains(pSection.getTitle())) {
                return true;
            }
            return false;
        }
    }

}
