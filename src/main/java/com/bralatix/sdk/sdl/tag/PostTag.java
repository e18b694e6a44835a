package com.bralatix.sdk.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.EntryClassFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * A tag that creates a new entry from its attribute values. The attributes are
 * read as EditFormDataForSubmission fields. On success the variable
 * $newEntryId is set to the id of the newly created entry; on failure the
 * variable $error is set to the error message.
 * <pre>
 *  &lt;sdl:post title="xxx" content="yyy"/&gt;
 * </pre>
 */
public class PostTag extends BooleanScopeTag {
  public static final String VAR_NEW_ENTRY_ID = "newEntryId";
  public static final String VAR_ERROR = "error";

  /**
   * Looked up on every call rather than cached, so it reflects the server configuration current at
   * submit time.
   */
  public static final EntryClassFactory entryClassFactory()
  {
      return ServerConfiguration.getInstance().getEntryClassFactory();
  }

  public PostTag(Configuration config) {
    super(config);
    
  }

  /**
   * Parses the tag attributes into new entry data, builds a new entry from it and submits it. Sets the variable
   * $newEntryId to the ID of the newly created entry on success, or $error to the error message on failure.
   */
  @Override
  public boolean isTrue(final Scope scope) {
    EditFormParser.EditFormDataForSubmission data = new EditFormParser.EditFormDataForSubmission(scope.getContext(), getAttributesAsGetProperty(scope));
    try {
      final NewEntry ne = getNewEntry(scope, data);
      TractionId id = ne.submit();
      Debug.log.println("Successfully added new entry " + id + " via Post SDL tag.");
      // The variable holds the TractionId object itself, not its string form.
      scope.setVariable(VAR_NEW_ENTRY_ID, id);
      return true;
    } catch(AuthenticationException | SubmitException e) {
      scope.setVariable(VAR_ERROR, e.getMessage());
      Debug.logWarning(Debug.sdl, e, "Failed to add new entry from tag attributes");
      return false;
    }
  }

  /**
 * Builds a new entry in the data's project from the parsed form data.
 */

private final NewEntry getNewEntry(Scope scope, EditFormParser.EditFormDataForSubmission data)
          throws AuthenticationException {
    Context context = scope.getContext();
      String entryClassName;
      final NewEntry ne = context.getSdkFactory().createNewEntry(data.project);
      
      Debug.log.println("New entry into " + data.project + " project.");
      
      // Absent attributes leave the new entry's defaults in place rather than clearing them, so a
      // null field never overwrites a value.
      if( data.title != null ) {
         ne.setTitle( data.title );
      }
      if( data.content != null ) {
         ne.setContent( data.content );
      }
      if( data.labels != null ) {
         ne.setLabels( data.labels );
      }
      if( data.relationships != null ) {
         ne.setRelationships( data.relationships );
      }
      if( data.headerVolume != null ) {
         ne.setHeaderVolume( data.headerVolume );
      }
      // These three are applied unconditionally, since the parsed data always supplies a value for
      // them.
      ne.setAutomaticLineWrappingActive( data.plainTextContent );
      // An explicit linkByNames attribute overrides the entry's own default; when absent, the
      // value the new entry already reports is kept, so setNameLinkData below does not change it.
      final boolean linkByNames = data.linkByNames == null ? ne
		.getLinkByNames() : data.linkByNames.booleanValue();
      ne.setNameLinkData( linkByNames, data.nameStates, data.forwardLinkNameState );
      ne.setPublishOnSubmit( data.publishOnSubmit );
      
      if( data.sectionsEncoded != null ) {
         ne.setSectionsEncoded( data.sectionsEncoded );
      }
      if( data.childrenEncoded != null ) {
         ne.setChildrenEncoded( data.childrenEncoded );
      }
      
      if( data.entryStyle != null ) {
         ne.setEntryStyle( data.entryStyle );
      }
      
      entryClassName = data.entryProperties.get( "_class" );
      
      // With no custom entry type, the _class property alone selects the class, and a blank or
      // missing value leaves the entry's default class untouched. With a custom type, the factory
      // resolves the effective class from both, even when _class is null.
      if (data.customEntryType == null) {
          if( StringUtils.isNotBlank( entryClassName )) {
              ne.setEntryClass(entryClassFactory().getEntryClass(entryClassName));
          }
      } else {
          ne.setEntryClass(entryClassFactory().getEffectiveEntryClass(data.customEntryType, entryClassName));
      }
      
      if( data.entryLabels != null ) {
          ne.setEntryLabels( data.entryLabels );
      }
      
      // the class property is applied through setEntryClass above, so it is not copied
      final GetPutProperty auxstore = ne.getProperties();
      auxstore.copyFrom( data.entryProperties, ImmutableSet.of("_class") );
      return ne;
  }
}
