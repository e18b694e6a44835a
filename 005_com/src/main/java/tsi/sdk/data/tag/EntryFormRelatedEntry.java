package tsi.sdk.data.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.AbstractEntryTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

import tsi.sdk.data.FormSdlUtil;

/**
 * This tag operates on an entry related to the current entry form.
 * If the form has an edit target, that entry is loaded; otherwise the
 * related entry is looked up in the default properties of the form.
 *
 * <p style='border : 1px solid #aaaaaa; background-color : #F8F8F8;'>
 * <dia:attribute name='target_type' type='label_name' required='true'>
 *  The system type of the related entry. It is looked up either as an
 *  id stored under the default property of that type, or among the
 *  label names of the default tags. If neither is found, we return nothing.
 *  </dia:attribute>
 * </p>
 */
public class EntryFormRelatedEntry extends AbstractEntryTag {
  private final static String PROP_NAME_TARGET_TYPE="target_type";


  protected class EntryFormRelatedSingleEntries extends SingleEntries {
    
    protected EntryFormRelatedSingleEntries() {
    }


    @SuppressWarnings("deprecation")
    protected final Entry getEntry(Scope scope) {
      // An edit target takes precedence over the default-property lookup done by the superclass
      // through getTractionIds.
      TractionId editTarget=FormSdlUtil.getEditTargetId(this, scope);
      if (editTarget == null) {
        return super.getEntry(scope);
      } else {
        try {
          // The entry is read with a copied journal request so the current request is left
          // unchanged.
          return scope.getContext().getJournal().getEntry(editTarget, getCleanJournalRequest(scope));
        } catch (AuthenticationException e) {
          // Authentication and draft-visibility failures are logged as warnings and fall through
          // to the final null return.
          Debug.logWarning(Debug.sdl, e, "Unable to load " + editTarget);
        } catch (DraftNotVisibleException e) {
          Debug.logWarning(Debug.sdl, e, "Unable to load " + editTarget);
        } catch (JournalException e) {
          // Other journal failures are logged as errors, and null is returned, just as for the
          // other failures.
          Debug.logError(e, "Unable to load " + editTarget);
          return null;
        }
      }
      return null;
    }

 
    /**
     * Overridden to return the entry implied by the related entry
     * field. 
     * @return the related entry, or null if not valid or found.
     */
    protected TractionId[] getTractionIds(Scope scope) {
      FormDefinition definition=scope.getCurrent(FormDefinition.class);
      if (definition == null) {
        logMissingObjectWarning(scope, FormDefinition.class);
        // Without a form definition in scope there is nothing to resolve against, so no ids are
        // returned.
        return null;
      }

      // first, try and find the related entry
      TractionId id=getTractionIdFromDefaultTags(scope.getContext(), definition.getFormProperties().toReadOnly(), getTargetType(scope));

      // An id that is missing or invalid yields null rather than an array, so the caller gets
      // nothing to load.
      if ((id == null) || !id.isValid()) {
        return null;
      }
      return new TractionId[]{id};
    }



    protected final String getType(Scope scope) {
      // The type follows the same branch as getEntry: the configured target type when editing,
      // otherwise the default type.
      TractionId editTarget=FormSdlUtil.getEditTargetId(this, scope);
      if (editTarget != null) {
        return getTargetType(scope);
      } else {
        return getDefaultType(scope);
      }
    }
    
    /**
     * Return the default type to use. By default, returns 'single',
     * but can be overridden by subclasses.
     */
    protected String getDefaultType(Scope scope) {
      return "single";
    }

  
    protected String getTargetType(@SuppressWarnings("unused") Scope scope) {
      // Reads the required target_type property; validateConfiguration rejects configurations that
      // lack it.
      return SimpleProperties.loadString(getConfiguration(), PROP_NAME_TARGET_TYPE);
    }


  }

  /**
   * Resolve the entry associated with the specified system type, from the properties of a given form. 
   *
   * @param context the context used to create ids and projects
   * @param formProps the form properties
   * @param subType the system type of the related entry
   *
   * @return the id of the related entry, or null if not found
   */

  protected static final TractionId getTractionIdFromDefaultTags(Context context, GetProperty formProps, String subType) {
    final GetProperty defaultFormProps=formProps.getNamespace("default");

    /* If an id has been saved in the default.<subtype> property, we use it directly. */
    long defaultFqid=SimpleProperties.loadLong(defaultFormProps, subType, -1);
    // A stored id of 0 or more is used directly; -1 is the default when the property is absent, so
    // negative values mean "not set".
    if (defaultFqid >= 0) {
      return context.getSdkFactory().createTractionId(context,  defaultFqid);
    }

    /* Otherwise, we need to make use of the LabelNames that have been stored in the default.tags property instead.
     * Without a tags property there is no default entry. */
    final String defaultTagsSpec=defaultFormProps.getProperty("tags");
    if (defaultTagsSpec == null) {
      return null; 
    }  else {
      // The project id is read from default.projid; if that project is invalid, the tags cannot be
      // parsed and null is returned.
      final Project defaultProject=context.getSdkFactory().createProject(context, SimpleProperties.loadInt(defaultFormProps, "projid"));
      if (!defaultProject.isValid()) {
        return null;
      } else {
        try {
          for (LabelName ln: context.getRapidSelector().parseLabelNames(defaultTagsSpec, defaultProject)) {
            // The first label whose system type matches subType wins; later matches are ignored.
            if (subType.equals(ln.getSystemType())) {
              return ln.getTractionId();
            }
          }   
        } catch (UnrecognizedLabelException e) {
          // An unparseable tags property is logged and treated as having no related entry.
          Debug.logWarning(Debug.sdltag, e, "Error parsing label names '" + defaultTagsSpec + "' (" + defaultProject + ")");
          return null;
        }
      }
    }
    return null;
  }

  
  /**
   * Returns a copy of the current journal request loading from volume 't', and with search active removed.
   */
  
  private final static CJournalRequest getCleanJournalRequest(Scope scope) {
    // The copy keeps changes to volume and search state out of the request that is shared through
    // the scope.
    final JournalRequest jrequest=scope.getCurrentJournalRequest().copy();
    jrequest.setVolume('t');
    jrequest.setSearchActive(false);
    return jrequest;
  }

  
  public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
    // Valid only when target_type is present; requireProperty writes any error to errorStream.
    if (requireProperty(PROP_NAME_TARGET_TYPE, config, errorStream)) {
      return true;
    }
    return false;
  }




  protected SingleEntries createSingleEntries() {
    return new EntryFormRelatedSingleEntries();
  }

}
