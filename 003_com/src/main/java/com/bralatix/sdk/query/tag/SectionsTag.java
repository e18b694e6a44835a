package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides the {@code SectionList} for the page being viewed, chosen by the requested type.
 */
public class SectionsTag extends AbstractSectionsTag
{

	/**
	 * Attribute name for the type of sections to generate for the site being viewed.
	 */
	public static final String ATTR_TYPE = "type";

	/**
	 * Attribute name for the name of the variable that holds the backing {@code SectionList}.
	 */
	public static final String ATTR_VAR = "variable";

	/**
	 * Type used to indicate that the {@code Sections} object to be used on the site is one intended
	 * to be used from the {@code frontpage}.
	 */
	public static final String TYPE_FRONTPAGE = "frontpage";

	/**
	 * Type used to indicate that the {@code Sections} object to be used on the site is one intended
	 * to be used from the {@code newspage}.
	 */
	public static final String TYPE_NEWSPAGE = "newspage";

	/**
	 * Type used to indicate that the {@code Sections} object to be used on the site is one intended
	 * to be used from an {@code entry}.
	 */
	public static final String TYPE_ENTRY = "entry";

	/**
	 * Type used to indicate that the {@code Sections} object to be used is one that relates to a
	 * particular {@code user}.
	 */
	public static final String TYPE_PROFILE = "profile";

	/**
	 * Type used when getting {@code Sections} from a {@code SectionList} variable.
	 */
	public static final String TYPE_VAR = "variable";

	/**
	 * Constructor.
	 *
	 * @param config
	 *        the {@code Configuration}
	 */
	public SectionsTag(final Configuration config)
	{
		super(config);
	}

	@Override
	protected SectionList getSections(final Scope scope)
	{
		// A blank or missing type attribute is resolved from the view configuration name in
		// getType, so null reaches the default branch only if a subclass override returns it.
		switch (getType(scope))
		{
			case TYPE_NEWSPAGE:
				// Newspage sections are built for the default project of this tag and scope.
				return SectionList.getNewspageSections(scope.getContext(), getDefaultProject(this, scope));
			case TYPE_FRONTPAGE:
				return SectionList.getFrontpageSections(scope.getContext());
			case TYPE_ENTRY:
				// A missing current entry is handled by the default error handling, which yields
				// null rather than throwing.
				return getObjectWithDefaultErrorHandling(
					scope, () -> scope.getCurrentEntry().getSections(), null
				);
			case TYPE_PROFILE:
				return SectionList.getProfileSections(scope.getContext(), getDefaultUser(this, scope));
			case TYPE_VAR:
				// TYPE_VAR and ATTR_VAR share the string "variable", so type="variable" reads the
				// list named by the variable attribute.
				final String variableName = getVariableName(scope);
				if (variableName == null)
				{
					// With no variable name given, the SectionList already current in the scope is
					// used.
					return scope.getCurrent(SectionList.class);
				}
				else
				{
					final Object sectionsVar = scope.getVariable(variableName);
					if (sectionsVar == null)
					{
						logMissingVariableWarning(scope, variableName, "SectionList");
						return null;
					}
					// A variable holding any other type is logged with its class name and yields
					// null, the same as a missing variable.
					if (sectionsVar instanceof SectionList sectionList)
					{
						return sectionList;
					}
					logWarning(
						scope, new IllegalArgumentException(sectionsVar.getClass().getName()),
						variableName + " was not a SectionList."
					);
					return null;
				}
			// Unrecognised type strings fall here too, so a misspelled type logs this warning and
			// yields null.
			case null, default:
				logWarning(scope, new MissingObjectException("No type was provided to retrieve sections."));
				return null;
		}
	}

	/**
	 * Gets the type of sections (journal level) to be created.
	 *
	 * @param scope
	 *        the {@code Scope}
	 *
	 * @return the type of sections list
	 */
	protected String getType(final Scope scope)
	{
		final String type = getAttributeValue(ATTR_TYPE, scope);
		if (StringUtils.isBlank(type))
		{
			final String viewtype = scope.getContext().getViewAssembly().getConfiguration().getName();
			// Both "np" and "dashboard" views map to the newspage type.
			if ("np".equals(viewtype) || "dashboard".equals(viewtype))
			{
				return TYPE_NEWSPAGE;
			}
			else if (SimplePropertyNameMapper.ns("userprofile", "dashboard").equals(viewtype))
			{
				return TYPE_PROFILE;
			}
			else if ("single".equals(viewtype))
			{
				return TYPE_ENTRY;
			}
			else
			{
				// Any view name not matched above, including an unrecognised one, falls back to
				// the frontpage type.
				return TYPE_FRONTPAGE;
			}
		}
		else
		{
			// An explicit attribute wins even if it names no known type; getSections then logs and
			// returns null.
			return type;
		}
	}

	/**
	 * Gets the name of the variable holding the {@code SectionList} custom object.
	 *
	 * @param scope
	 *        the {@code Scope}
	 *
	 * @return the name of the {@code SectionList} variable
	 */
	protected String getVariableName(final Scope scope)
	{
		return getAttributeValue(ATTR_VAR, scope);
	}

}
