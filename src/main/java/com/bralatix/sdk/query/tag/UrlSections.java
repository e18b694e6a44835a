/*
 * Supplies the inputs that the inherited SectionsDecode logic needs, taking each one from the
 * context URL parameters. The serialization text, the user id and the section list type each come
 * from a named parameter. The project comes from the current journal request instead. Each
 * overridden hook is final, so subclasses cannot change where these values come from.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.SectionsDecode;
import com.bralatix.sdk.view.Section;

/**
 * Extract a generated serialization of sections from the context Url parameters.
 */
public class UrlSections extends SectionsDecode {
    public UrlSections(Configuration config) {
        super(config);
    }


    public static final String URL_PARAM_NAME_SECTION_LIST_TYPE = "sectionlisttype",
                               URL_PARAM_NAME_USER_ID = "userid",
                               URL_PARAM_NAME_SECTION_LIST_DATA = "serialization";

    @Override
    protected final String getSectionListSerialization (Scope scope) {
        // If the serialization parameter is absent, an empty string is returned rather than null.
        return SimpleProperties.loadString(
            scope.getContext().getUrl(),
            URL_PARAM_NAME_SECTION_LIST_DATA,
            "");
    }

    @Override
    protected final Project getSectionListProject (Scope scope) {
        return scope.getCurrentJournalRequest().getOnlyProject();
    }

    @Override
    protected final User getSectionListUser (Scope scope) {
        // If userid is absent, the user is built from Integer.MIN_VALUE, and the validity check
        // below decides whether it is used.
        User result = scope.getContext().getSdkFactory().createUser(
            SimpleProperties.loadInt(
                scope.getContext().getUrl(),
                URL_PARAM_NAME_USER_ID,
                Integer.MIN_VALUE));
        if ( result.isValid() ) {
            return result;
        }
        // An invalid user from the URL falls back to the default user for this scope.
        return getDefaultUser(this, scope);
    }

    @Override
    protected final Section.PropertyType getSectionListType (Scope scope) {
        // If the parameter is absent, null is passed, so fromString decides what a missing type
        // means.
        return Section.PropertyType.fromString(
            SimpleProperties.loadString(
                scope.getContext().getUrl(),
                URL_PARAM_NAME_SECTION_LIST_TYPE,
                null));
    }

}
