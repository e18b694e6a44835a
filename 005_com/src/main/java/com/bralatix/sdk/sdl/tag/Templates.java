/*
 * Gathers the email templates the current user can read, as TemplateIds for the loop base class to
 * iterate. The type attribute picks personal templates, shared ones, or both. Personal ones are
 * added first, and a shared id already taken as personal is skipped. The list is sorted only when
 * the user's preferences ask for sorted reply templates.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.edit.TemplateId;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Implements an SDL tag for providing {@link TemplateId TemplateIds} of the
 * readable personal and/or shared email templates.
 *
 */
public class Templates extends Foreach
{
	public Templates(Configuration config)
	{
		super(config);
	}

    public static final String ATTR_TYPE = "type";
    public static final String TYPE_PERSONAL = "personal";
    public static final String TYPE_SHARED = "shared";
    public static final String TYPE_BOTH = "both";

    @Override
	public Object getList( Scope scope )
    {
        Context context = scope.getContext();
        ArrayList<TemplateId> templateList = new ArrayList<TemplateId>();
        // Holds the ids already added, so a template found in both sources is listed once, in its
        // personal position.
        HashSet<TractionId> alreadyIncluded = new HashSet<TractionId>();
        TractionSecurityManager security = context.getSecurityManager();

        // Any value other than the three named types matches neither block and yields an empty
        // list.
        String type = getAttributeValue( ATTR_TYPE, scope, TYPE_BOTH );
        
        // add personal templates (if any)
        if ( TYPE_BOTH.equals( type ) || TYPE_PERSONAL.equals( type ) )
        {
	        TractionId[] personal = context.getViewGenUtil().getPersonalEmailTemplates( context );
	        if ( personal != null && personal.length > 0 )
	        {
	            for ( TractionId tid : personal )
	            {
	                // An id is added only if it is new and passes the security manager's read
	                // check.
	                if ( !alreadyIncluded.contains( tid ) && security.checkReadQ( tid ) )
	                {
	                    templateList.add( new TemplateId( context, tid, false ) );
	                    alreadyIncluded.add( tid );
	                }
	            }
	        }
        }
        
        // add shared templates (if any)
        if ( TYPE_BOTH.equals( type ) || TYPE_SHARED.equals( type ) )
        {
            TractionId[] shared = context.getViewGenUtil().getSharedEmailTemplates();
            if ( shared != null && shared.length > 0 )
            {
                for ( TractionId tid : shared )
                {
                    // The same duplicate and read checks apply here as for personal templates.
                    if ( !alreadyIncluded.contains( tid ) && security.checkReadQ( tid ) )
                    {
                        templateList.add( new TemplateId( context, tid, false ) );
                        alreadyIncluded.add( tid );
                    }
                }
            }
        }

        // sort templates if necessary
        if ( context.getUser().getUserPreferences().getSortReplyTemplates() )
        {
            Collections.sort( templateList, TemplateId.TEMPLATE_ID_ORDER );
        }
        
        // Returns an ArrayList, which is empty when no readable template matched.
        return templateList;
    }

}
