package tsi.sdk.token;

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
 * SectionRenderer is the base token renderer class for all the section tokens.  It has the logic of
 * determining if the currectly scoped section should be renderered based on the active criteria.
 */
public class SectionRenderer extends SDLTokenRenderer
{
	/**
	 * Same key as the literal read in getLimitedMaximum; keep the two in step.
	 */
	private static final String RENDERER_PROP_NAME_LIMIT_MAX = "limit_max";

	/**
	 * {@inheritDoc} Basically setup the scope variable named by modifyTokenVariableName to be equal
	 * to the current section name, and to limit its maximum if the renderer configuration says to
	 * do that and no SDL variable told us not to.
	 */
	@Override
	public final boolean modifyScope(Token token, TokenContext context, Scope scope)
	{
		// Don't do anything if we're evaluating a snippet.  We're already out of context.  The
		// current context must win.
		if (isForSnippet(scope))
			return false;

		// If an SDL property has set section.entries then don't bother scoping
		// the section explicitly, the user has called another mechanism for
		// defining exactly what 'section' should contain.
		if (isAlreadyInEntrySectionEntries(scope))
			return false;

		// A missing or inactive section leaves the current section untouched.
		Section section = getSection(token, context);
		if (section == null)
		{
			return false;
		}

		if (!section.getActive())
		{
			return false;
		}

		// Wraps the section so its entry count is capped by limit_max; -1 means no cap.
		scope.setCurrentSection(getSectionWithForcedMax(scope, section));
		return true;
	}

	/**
	 * {@inheritDoc} Sets the recursion count variable to prevent infinite recursion.
	 */
	@Override
	protected final String getRecursionDepthCountVariableName(Token token, TokenContext context,
		Scope forTheScope)
	{
		// Without an entry there is no section, and null disables the recursion guard.
		Entry entry = context.getEntry();
		if (entry == null)
			return null;

		Section section = getSection(token, entry);
		if (section == null)
			return null;

		// The name is per section, so nesting one section inside another differently named one is
		// not counted as recursion.
		return "inside_section_" + section.getUniqueId();
	}

	/**
	 * {@inheritDoc} A section is empty if it has no active content.  If we are in the output for a
	 * snippet, then we are not empty.
	 */
	@Override
	public final boolean isEmpty(Token token, TokenContext context)
	{
		// Don't be empty if we are for a snippet since that would negate any other content in the
		// rest of the snippet.
		if (isForSnippet(context))
			return false;

		// An unknown section name counts as non-empty, so surrounding content is not suppressed.
		Section section = getSection(token, context);
		if (section == null)
			return false;

		// Our emptiness is really just a question of if the section has "active content".
		return !section.getActive();
	}

	/**
	 * Get the section instance associated with this renderer.  The default implementation
	 * examines the token to get the name of the section to be rendered, and then looks the
	 * section up in the given entry.
	 */
	protected Section getSection(Token token, TokenContext context)
	{
		Entry entry = context.getEntry();
		if (entry == null)
			return null;

		return getSection(token, entry);
	}

	/**
	 * Get the section instance associated with this renderer.  The default implementation
	 * examines the token to get the name of the section to be rendered, and then looks the
	 * section up in the given entry.
	 */
	protected Section getSection(Token token, Entry entry)
	{
		// The section name is the token's first unnamed property; a token without one maps to no
		// section.
		String name = token.getFirstUnnamedProperty();
		if (name == null)
			return null;

		// Assumes entry is not null; the TokenContext overload returns null itself when the context
		// has no entry.
		return SimpleSection.findSection(name, entry.getSections());
	}

	/**
	 * Get the maximum number of entries that we allow to be in the section.  A negative value
	 * means put in all of them.  This implementation looks for the value from the configuration
	 * of the renderer.  The config property is "limit_max".
	 */
	protected int getLimitedMaximum(Scope scope)
	{
		// Defaults to -1, meaning all entries, when the renderer configuration has no limit_max.
		return getConfiguration().getIntProperty("limit_max", -1);
	}

	private final boolean isAlreadyInEntrySectionEntries(Scope scope)
	{
		// If we're already in section.entries because some SDL or custom section defined
		// property asked for it, don't reapply the activation rules, of course everything in the
		// list is going to be active, the list is built based on "these are the entries we want
		// to show".
		Section inScope = scope.getCurrentSection();
		if (inScope == null)
			return false;

		Section.PropertyType propType = inScope.getPropertyType();
		// Only these three property types can have built section.entries; any other type is
		// rescoped as normal.
		switch (propType)
		{
			case ENTRY:
			case SDL_VARIABLE:
			case PROPERTIES:
				if (inScope.isInSectionEntries(scope))
				{
					Debug.render.println("Already in section.entries for currently scoped ", propType,
						" section ", inScope);
					return true;
				}
				break;
			default:
				break;
		}

		return false;
	}

	private final Section getSectionWithForcedMax(Scope scope, Section section)
	{
		return ForwardingSection.getSectionWithLimitedMaximum(section, getLimitedMaximum(scope));
	}
}
