/*
 * Supplies SectionsDecode with its inputs, mostly taken from the current URL. The serialized
 * section list comes from the "serialization" parameter, with an empty string when absent. The
 * list type comes from "sectionlisttype", matched by name or mnemonic. The user comes from
 * "userid". The project always comes from the current journal request's only project, never from
 * the URL.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

/**
 * Decodes a section list from the parameters of the current URL.
 */
public class UrlSections extends SectionsDecode
{
	public UrlSections(Configuration config)
	{
		super(config);
	}

    public static final String URL_PARAM_NAME_SECTION_LIST_DATA = "serialization";
    public static final String URL_PARAM_NAME_SECTION_LIST_TYPE = "sectionlisttype";
    public static final String URL_PARAM_NAME_USER_ID = "userid";
    
    @Override
    protected final String getSectionListSerialization(Scope scope)
    {
    	return SimpleProperties.loadString(
    			scope.getContext().getUrl(), URL_PARAM_NAME_SECTION_LIST_DATA,
    			""
    	);
    }
    
    @Override
    protected final Project getSectionListProject(Scope scope)
    {
    	return scope.getCurrentJournalRequest().getOnlyProject();
    }
    
    @Override
    protected final User getSectionListUser(Scope scope)
    {
    	// When userid is absent, Integer.MIN_VALUE is passed as the ID. If the resulting user is
    	// not valid, getDefaultUser supplies the user instead, so a bad ID still yields some user.
    	User user = scope.getContext().getSdkFactory().createUser(
    			SimpleProperties.loadInt(
    					scope.getContext().getUrl(), URL_PARAM_NAME_USER_ID, Integer.MIN_VALUE
    			)
    	);
    	if (user.isValid())
    	{
    		return user;
    	}
    	return getDefaultUser(this, scope); 
    }
    
    @Override
    protected final Section.PropertyType getSectionListType(Scope scope)
    {
    	// A missing sectionlisttype parameter hands null to fromNameOrMnemonic.
    	return Section.PropertyType.fromNameOrMnemonic(
	    	SimpleProperties.loadString(
	    			scope.getContext().getUrl(), URL_PARAM_NAME_SECTION_LIST_TYPE, null
	    	)
    	);
    }
}
