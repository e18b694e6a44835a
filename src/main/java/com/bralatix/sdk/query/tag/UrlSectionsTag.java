/*
 * Feeds AbstractSectionsDecodeTag the inputs it decodes. It reads the serialized section list, the
 * list type and a user id from parameters of the context URL, and takes the project from the
 * current journal request. Each getter reads its own parameter through SimpleProperties, so they
 * share no state and can run in any order.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.AbstractSectionsDecodeTag;
import com.bralatix.sdk.view.SectionList;

/**
 * Gets a {@code SectionList} from a URL parameter.
 */
public final class UrlSectionsTag extends AbstractSectionsDecodeTag
{

	/**
	 * URL param for the section list data.
	 */
	public static final String URL_PARAM_NAME_SECTION_LIST_DATA = "serialization";

	/**
	 * URL param for the section list type.
	 */
	public static final String URL_PARAM_NAME_SECTION_LIST_TYPE = "sectionlisttype";

	/**
	 * URL param for the user id.
	 */
	public static final String URL_PARAM_NAME_USER_ID = "userid";

	
	public UrlSectionsTag(final Configuration config)
	{
		super(config);
	}

	@Override
	protected final String getSectionListSerialization(final Scope scope)
	{
		// Reads the "serialization" parameter from the context URL.
		return SimpleProperties.loadTrimmedOrEmpty(
			scope.getContext().getUrl(), URL_PARAM_NAME_SECTION_LIST_DATA
		);
	}

	@Override
	protected final Project getSectionListProject(final Scope scope)
	{
		// Relies on the current journal request naming a single project.
		return scope.getCurrentJournalRequest().getOnlyProject();
	}

	@Override
	protected final User getSectionListUser(final Scope scope)
	{
		// Integer.MIN_VALUE is the fallback id passed to loadInt when it reads the userid
		// parameter.
		final User user = scope.getContext().getSdkFactory().createUser(
			SimpleProperties.loadInt(scope.getContext().getUrl(), URL_PARAM_NAME_USER_ID, Integer.MIN_VALUE)
		);
		// If the id yields no valid user, for example because the parameter is absent, the tag's
		// default user is used instead.
		if (user.isValid())
		{
			return user;	
		}
		else
		{
			return getDefaultUser(this, scope);
		}
	}

	@Override
	protected final SectionList.Type getSectionListType(final Scope scope)
	{
		// Parsing, including a missing parameter, is left entirely to SectionList.Type.fromString.
		return SectionList.Type.fromString(SimpleProperties.loadString(scope.getContext().getUrl(), URL_PARAM_NAME_SECTION_LIST_TYPE));
	}

}
