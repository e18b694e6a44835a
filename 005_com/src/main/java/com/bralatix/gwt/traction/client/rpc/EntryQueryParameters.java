/*
 * Query parameters for entry searches that add three filters on top of the shared settings held by
 * QueryParameters: a set of projects, a set of authors and a set of index type names. The full
 * constructor first hands the shared settings to the superclass and then stores the three sets as
 * given.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.HashSet;

public final class EntryQueryParameters extends QueryParameters
    {
    public HashSet< Project > projects;
    public HashSet< User > authors;
    public HashSet< String > indexTypes;
    
    /**
     * Leaves all three sets null until they are assigned.
     */
    public EntryQueryParameters()
        {
        }
    public EntryQueryParameters( ViewState currentViewState,
                                 String skinName,
                                 String text,
                                 int maxResults,
                                 String resultDisplaySdlTemplate,
                                 QueryOtherProperties otherProps,
                                 TemplateEvaluationParameters templateParams,
                                 HashSet< Project > projects,
                                 HashSet< User > authors,
                                 HashSet< String > indexTypes )
        {
        super( currentViewState, skinName, text, maxResults, resultDisplaySdlTemplate, otherProps, templateParams );
        // The sets are kept by reference rather than copied, so later changes the caller makes to
        // them show through here.
        this.projects = projects;
        this.authors = authors;
        this.indexTypes = indexTypes;
        }

    }
