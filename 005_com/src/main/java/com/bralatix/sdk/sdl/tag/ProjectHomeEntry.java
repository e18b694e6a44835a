/*
 * Entry tag for one project's home entry. getTractionId takes the project from the scope, or else
 * from the journal request's only project. It reads the stored home entry id from the project
 * settings and reports the result as a single entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.EntryTag;
import com.bralatix.sdk.tag.ProjectTag;

public class ProjectHomeEntry extends EntryTag {
    public ProjectHomeEntry(Configuration config) {
        super(config);
    }


  public static final String PROJECT_PROP_NAME_HOME_ENTRY_FQID = "home_entry_fqid";
  public static final String ATTR_MAINENTRY = "mainentry";

  public String getTractionId(Scope scope) {
    Project current = getCurrentProject( scope );
    if ( current == null )
      return null;
    // The stored id defaults to -1 when the setting is missing; if the TractionId built from it is
    // not valid, one built from the project and 1 is returned instead.
    TractionId id = scope.getContext().getSdkFactory().createTractionId(scope.getContext(), getFqid( scope, current ));
    if ( id.isValid() )
      return id.toString();
    else
      return scope.getContext().getSdkFactory().createTractionId(current, 1).toString();
  }

  public long getFqid(Scope scope, Project proj) {
    return SimpleProperties.loadLong( proj.getSettings(scope.getContext()), PROJECT_PROP_NAME_HOME_ENTRY_FQID, -1L );
  }

  protected void onBeforeEvalChildren(Scope localScope) {
    // With mainentry="true" the entry in scope becomes the view's main entry before the children
    // run; a missing attribute counts as false.
    if ( NativeTypeConversion.stringToBoolean(getAttributeValue( ATTR_MAINENTRY, localScope, null), false) ) {
      localScope.getContext().getTractionView().setMainEntry(localScope.getCurrentEntry());
    }
  }

  public String getType(Scope scope) {
    return "single";
  }

  protected Project getCurrentProject(Scope scope) {
    // see if one was set by a parent, proj tag etc.
    Project current = scope.getCurrentProject();
    if ( current != null )
      return current;
    return scope.getCurrentJournalRequest().getOnlyProject();
  }
}
