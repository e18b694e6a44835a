/*
 * Reads a version id from the request URL, finds that entry's latest published version and
 * redirects to the comparison between the two. Each missing, unparsable or unusable id stops the
 * request with an exception carrying code 3 before any redirect is sent.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

/**
 * Redirects the user to a comparison of an entry and its latest published version.
 */
class CompareToPublishedVersionHandler extends ViewActionHandler {
  
  public CompareToPublishedVersionHandler() {
  }

  public void execute() throws IOException {

    // A missing parameter defaults to the empty string, so it fails the blank check below together
    // with whitespace-only values.
    String draftIdSpec = SimpleProperties.loadString( context.getUrl(), CompareToPublishedVersion.PARAM_HANDLER_DRAFT_VERSION_ID, "" );
    if( draftIdSpec.trim().equals( "" ) ) {
      throw new TractionRuntimeException( "No entry to compare.", 3 );
    }
    
    TractionId draftId = context.getRapidSelector().parseTractionId( draftIdSpec );
    if( draftId == null || !draftId.isValid() ) {
      throw new TractionRuntimeException( "Could not find the entry " + draftIdSpec + ".", 3 );
    }
    
    TractionId latestPublishedId = draftId.getCurrentPublishedId( context );
    if( latestPublishedId == null ) {
      throw new TractionRuntimeException( "This entry has no latest published version.", 3 );
    }
    
    // Requests that point at the published version itself are rejected here instead of redirecting
    // to a comparison of that version with itself.
    if( draftId.isSameEntry( latestPublishedId ) ) {
      throw new TractionRuntimeException( "The latest published version is the same as the requested version.", 3 );
    }
    
    // The published id is passed before the requested version id.
    context.getResponse().sendRedirect( CompareToPublishedVersion.getCompareToPublishedVersionUrl( context.getUrl(), latestPublishedId, draftId ).toString() );
  }
  
}
