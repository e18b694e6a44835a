/*
 * Builds the attachments view titles. The section title is a fixed label. The HTML title is the
 * requested project names, or the all-projects label, followed by the attachments label.
 */
package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.TitleProvider;

import java.io.IOException;

/**
 * Title provider for Attachments view.
 */
public class AttachmentsTitles extends TitleProvider
{
    //**********************************************************************
    // Constants
    //**********************************************************************

    public static final int MAX_PAGE_TITLE = 20;

    //**********************************************************************
    // Public Methods
    //**********************************************************************

    public String getSectionTitle()
    {
        return  i18n.core( "Attachments" );
    }

    public String getHtmlTitle() throws IOException
    {
        CJournalRequest jreq = context.getTractionView().getMainJournalRequest();
        
        String ret;
        if( ! jreq.includesAllProjects() )
        {
            Project[] p = jreq.getProjects();

            // The first name is read without a check, so a request that does not include all
            // projects must name at least one.
            ret = p[0].getName();
            for( int i = 1; i < p.length; i++ )
            {
                ret += ", " + p[i].getName();
                // Stops once the text passes 20 characters and more names remain. With Alpha,
                // Bravo, Charlie and Delta the text reaches 21 characters at Charlie and ends as
                // Alpha, Bravo, Charlie, ... With only those three projects, no ellipsis is added.
                if( ret.length() > MAX_PAGE_TITLE && i+1 < p.length )
                {
                    ret += ", ...";
                    break;
                }
            }
        }
        else
        {
            ret = i18n.core( "All_Projects" );
        }
        
        ret += " " + i18n.core( "Attachments" );
        
        return ret;
    }

}
