/*
 * Decides whether the current user is one of the reviewers on the request behind the current
 * entry. isTrue guards against a missing entry, then getReviewers loads the request's review set
 * through FullRequestData and uses the optional phase attribute to choose which reviewers count.
 */
package com.bralatix.ringi.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.ringi.FullRequestData;
import com.bralatix.ringi.ReviewSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import org.apache.commons.lang3.StringUtils;

/**
 * Evaluates to true if the current user is a reviewer on the current request.
 */

public final class RequestingUserRingiRequestReviewer extends BooleanTag {

    public RequestingUserRingiRequestReviewer(Configuration config) {
        super(config);
    }

    private static final String ATTR_PHASE = "phase";

    @Override
    public final boolean isTrue(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope,Entry.class);
            return false;
        }
        // Membership is tested against whichever UserSet the phase attribute selected.
        return getReviewers(scope,entry).contains(scope.getCurrentUser());
    }

    private final UserSet getReviewers(Scope scope, Entry entry) {
        ReviewSet reviews = FullRequestData.getInstanceForRequest(entry).getReviews();
        String phaseStr = getAttributeValue(ATTR_PHASE,scope);
        // A missing attribute becomes "" and takes the default branch, which shares the "all"
        // case; for example "7" or no attribute both check every reviewer.
        switch(StringUtils.defaultString(phaseStr)) {
            case "1":
            case "2":
            case "3":
            case "4":
            case "5":
            case "6":
                // Only the strings "1" to "6" reach this call; for example phase="3" asks for the
                // reviewers of phase 3.
                return reviews.getReviewers(NativeTypeConversion.stringToInt(phaseStr,-1));

            case "next":
                return reviews.getNextIncompletePhaseReviewers();

            default:
            case "all":
                return reviews.getAllReviewers();
        }
    }
    
}





//END OF FILE
