/*
 * Lists entries related to the current entry through its meeting sequence, taking them from a
 * MeetingsRelatedEntryIterator built in the sequence mode read from the configuration. The
 * relation_mode property selects whether the iterator follows references or entry tags, with
 * ENTRY_TAG passed as the fallback. In reference mode, direction and verb come first from the
 * reference namespace of the entries configuration and then from the tag's attributes. Results
 * sorted by 77015 are grouped by MeetingEntryGroup and all others by the superclass grouper. No
 * custom url is produced.
 */
package com.bralatix.standardmeetings.sdl.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.AbstractCustomEntries;
import com.bralatix.sdk.sdl.tag.content.References;
import com.bralatix.sdk.view.EntryGrouperProvider;
import com.bralatix.standardmeetings.MeetingSequenceRelativeRequestMode;
import com.bralatix.standardmeetings.iter.MeetingsRelatedEntryIterator;
import com.bralatix.standardmeetings.view.MeetingEntryGroup;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class MeetingSequenceMeetingsRelatedEntries extends AbstractCustomEntries {

  public MeetingSequenceMeetingsRelatedEntries(Configuration config) {
    super(config);
    seqMode = MeetingSequenceRelativeRequestMode.get( config );
    // Read once at construction, so every later call to getCustomEntryIterator uses this value.
    relationMode = ObjectsUtil.enumFromString( RelationMode.class, getConfiguration().getProperty( ATTR_NAME_RELATION_MODE ), RelationMode.ENTRY_TAG );
  }
  
  private static final String ATTR_NAME_RELATION_MODE = "relation_mode";
  private static final String ATTR_ENTRIES_NAMESPACE_REFERENCE = "reference";
  
  private volatile MeetingSequenceRelativeRequestMode seqMode;
  private volatile RelationMode relationMode;

  /**
   * Prints an error and returns true when the mode property does not resolve. It returns false
   * when the mode resolves.
   */
  public final boolean validateConfiguration( final Configuration testConfig, final PrintWriter errorStream ) {  
    if ( null == MeetingSequenceRelativeRequestMode.get( testConfig ) ) {
      errorStream.println( "The required property 'mode' is missing or invalid." );
      return true;
    }
    return false;
  }
  

  protected final EntryIterator getCustomEntryIterator(Scope scope, CJournalRequest localJreq) {
    
    // based on the mode, get entries based on either references or entry tags
   
    switch ( relationMode ) {
    case REFERENCE:
      // Only this branch needs a direction and a verb, and both are resolved on each call from the
      // scope.
      return MeetingsRelatedEntryIterator.createInstanceForRelatedEntries( scope.getCurrentEntry(), localJreq, seqMode, getDirection( scope ), getVerb( scope ) );
    default:
      return MeetingsRelatedEntryIterator.createInstanceForEntryTaggedEntries( scope.getCurrentEntry(), localJreq, seqMode );
    }
    
  }
  
  /**
   * Always returns the empty string, since this tag contributes no url of its own.
   */
  protected final String getCustomUrl( Scope scope, CJournalRequest stickyJreq, CJournalRequest localJreq, TractionUrlGenerator urlgen ) {
    return "";
  }
  
  @Override
  protected final EntryGrouperProvider getGrouperProvider(Scope aScope, CJournalRequest aJreq, EntryIterator aEntries) {
    switch ( aEntries.getSortOrder() ) {
    // grouped by meeting
    case 77015: 
      return MeetingEntryGroup.GROUPER_PROVIDER;
    default:
      return super.getGrouperProvider( aScope, aJreq, aEntries );
    }
  }
  
  /*
   * ****************************************************************************** 
   * a bunch of methods for the reference relation mode
   * ******************************************************************************
   */
  
  private enum RelationMode {
    REFERENCE, ENTRY_TAG
  }

  /**
   * the direction is taken from the "direction" property of the reference namespace if it holds
   * a known direction (1, 2 or 3); otherwise it comes from the tag's direction attribute.
   */
  private final int getDirection( final Scope scope ) {
    
    // Integer.MIN_VALUE marks a direction that is missing or unreadable, which sends it to the
    // default branch. For example, direction=2 returns 2, while direction=5 or no direction uses
    // the tag's attribute.
    final int fromConfig = SimpleProperties.loadInt( getReferenceRelationModeConfiguration(), "direction", Integer.MIN_VALUE );
    switch (  fromConfig ) {
    case 1:
    case 2:
    case 3:
      return fromConfig;
    default:
      return References.getDirectionFromAttribute( this, scope );
    }
  }
  
  private final String getVerb( final Scope scope ) {

    // for the configured namespace, attempt to get it from specified "verb"
    final String fromConfig = SimpleProperties.loadString( getReferenceRelationModeConfiguration(), "verb" );
    // A verb in the namespace that is null or "" falls back to the tag's own verb attribute.
    if ( StringUtils.isEmpty( fromConfig ) ) {
      return getAttributeValue( "verb", scope );
    }

    return fromConfig;
  }
  

  private final GetProperty getReferenceRelationModeConfiguration() {
    return getEntriesConfiguration().getNamespace( ATTR_ENTRIES_NAMESPACE_REFERENCE );
  }


}
