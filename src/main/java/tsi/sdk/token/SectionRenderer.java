package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ForwardingSection;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SimpleSection;

/**
 * A {@link TokenRenderer} for a {@link SectionToken}.
 */
public class SectionRenderer extends SDLTokenRenderer {

    private static final String RENDERER_PROP_NAME_LIMIT_MAX = "limit_max";
    
    public SectionRenderer(Configuration config) {
        super(config);
    }
    
    /**
     * Refuses to rescope when the current section is already iterating its own entries, so a
     * nested section token cannot replace it; then skips unknown or inactive sections.
     */
    @Override public final boolean modifyScope(Token token, TokenContext tokenContext, Scope scope) {
        if (isAlreadyInEntrySectionEntries(scope)) {
            // Don't use a sub-section from the scoped section
            return false;
        }
        Section section = getSection(token, tokenContext);
        if (section == null) {
            return false;
        }
        if (!section.getActive()) {
            return false;
        }

        // The scope receives a wrapper limited by the limit_max setting, not the found section
        // itself.
        scope.setCurrentSection(getSectionWithForcedMax(scope, section));
        Debug.logInfo("Section " + section);
        return true;
    }

    /**
     * @return the name of a variable to hold the recursion depth count (i.e. the length of nested
     * self-inclusion) for entries in the given section.
     */
    @Override protected final String getRecursionDepthCountVariableName(Token token,
            TokenContext tokenContext, Scope scope) {
        Entry entry = tokenContext.getEntry();
        // Without an entry there is no section list to search, so no depth variable is named.
        if (entry == null) {
            return null;
        }
        Section section = getSection(token, entry);
        if (section == null) {
            return null;
        }
        // The variable name is keyed by the section's unique id, so each section keeps its own
        // depth count.
        return "inside_section_" + section.getUniqueId();
    }
    
    @Override public final boolean isEmpty(Token token, TokenContext tokenContext) {
        // In a snippet the token is never treated as empty, whatever the section state.
        if (isForSnippet(tokenContext)) {
            // Always a chance it will render something into a snippet
            return false;
        }
        Section section = getSection(token, tokenContext);
        // An unknown section is reported as non-empty; only a found, inactive section counts as
        // empty.
        if (section == null) {
            return false;
        }
        return (!section.getActive());
    }

    protected Section getSection(Token token, TokenContext tokenContext) {
        Entry entry = tokenContext.getEntry();
        if (entry == null) {
            return null;
        }
        return getSection(token, entry);
    }
    
    /**
     * The first unnamed token property is the section name; entry must be non-null here when a
     * name is present (the TokenContext overload returns null itself when there is no entry).
     */
    protected Section getSection(Token token, Entry entry) {
        String name = token.getFirstUnnamedProperty();
        if (name == null) {
            return null;
        }
        return SimpleSection.findSection(name, entry.getSections());
    }

    protected int getLimitedMaximum(Scope scope) {
        // Defaults to -1 when limit_max is not configured; the scope argument is not used here.
        return getConfiguration().getIntProperty(RENDERER_PROP_NAME_LIMIT_MAX, -1);
    }
    
    private final boolean isAlreadyInEntrySectionEntries(Scope scope) {
        Section inScope = scope.getCurrentSection();
        if (inScope == null) {
            return false;
        }
        
        Section.PropertyType propType = inScope.getPropertyType();
        
        // Only ENTRY, SDL_VARIABLE and PROPERTIES list types are checked for being inside their
        // own entries; every other type falls through to false.
        switch (propType) {
            case ENTRY:
            case SDL_VARIABLE:
            case PROPERTIES:
                if (inScope.isInSectionEntries(scope)) {
                    Debug.render.println("Already in section.entries for currently scoped ", propType, " section ", inScope);
                    return true;
                }
                break;
            default:
                break;
        }

        // Not contained in a ScopedSection, etc.
        return false;
    }

    @Override
    protected final boolean shouldRenderNested(Token token, TokenContext tokenContext,
            Scope scope, Token containingToken) {
        // Section tokens are never rendered nested, in feed summaries or in snippets.
        return false;
    }

    @Override
    protected boolean shouldRenderInFeedSummary(Token token, TokenContext tokenContext,
            Scope scope) {
        return false;
    }

    @Override
    protected boolean shouldRenderInSnippet(Token token, TokenContext tokenContext, Scope scope) {
        return false;
    }

    private final Section getSectionWithForcedMax(Scope scope, Section section) {
        return ForwardingSection.getSectionWithLimitedMaximum(
                section, getLimitedMaximum(scope)
                );
    }
}
