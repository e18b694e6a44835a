package com.bralatix.ringi;

import com.bralatix.sdk.i18n;

/**
* Summarizes the possible statuses about a request
* related to an article.
*/
public enum ArticleRequestStatus
{
	UNREQUESTED, //no request associated with the article
    WAITING,
    APPROVED,
    REJECTED,
    CANCELLED,
    APPROVED_CANCELLED,
    REJECTED_CANCELLED,
    NO_REVIEWERS,
    NO_RESULT,
    UNDEFINED
    ;
    
    public final String getDisplayValue()
    {
    	// reuse the display value of the same-named RequestStatus, else look up this status's own message
    	for(RequestStatus requestStatus : RequestStatus.values())
    	{
    		// Matching is by constant name, so renaming a constant here or in RequestStatus
    		// silently switches it to the message lookup below.
    		if( requestStatus.name().equals(this.name()) )
    		{
    			return requestStatus.getDisplayValue();
    		}
    	}
    	// For example, NO_REVIEWERS looks up
    	// "article_request_status_value_no_reviewers_display_name" in the "@ringi" bundle.
    	return i18n.msg("@ringi","article_request_status_value_" + this.name().toLowerCase() + "_display_name");
    }
} //end enum
