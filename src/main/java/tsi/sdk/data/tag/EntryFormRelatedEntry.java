/*
 * Chooses the entry that a form-related SDL tag works on. If FormSdlUtil reports an edit target,
 * that entry is loaded from the journal through a copied request set to volume 't' with search
 * off, and the type comes from the required target_type property. Otherwise the base lookup runs
 * and the type is "single". Candidate ids come from the form definition's default namespace: first
 * a numeric id keyed by the target type, then a label of that system type among the default tags.
 */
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

import java.util.LinkedHashSet;
import java.util.SequencedSet;

import tsi.sdk.data.FormSdlUtil;

public class EntryFormRelatedEntry extends AbstractEntryTag
{
  /*======================================================
   SingleEntries Override
  ======================================================*/

  protected class EntryFormRelatedSingleEntries extends SingleEntries
  {
    protected EntryFormRelatedSingleEntries (Configuration config)
    {
      super (config);
    }

    protected final Entry getEntry (Scope scope)
    {
      TractionId id = FormSdlUtil.getEditTargetId (this, scope);

      // No edit target in scope means the base class picks the entry.
      if (id == null)
        return super.getEntry (scope);

      try
      {
        return scope.getContext().getJournal()
          .getEntry (id, getCleanJournalRequest (scope));
      }
      catch (AuthenticationException | DraftNotVisibleException e)
      {
        // Authentication and draft-visibility failures are logged as SDL warnings, and other
        // journal failures as errors. In every case the method returns null and the exception does
        // not reach the caller.
        Debug.logWarning (Debug.sdl, e, "Unable to load " + id);
      }
      catch (JournalException e)
      {
        Debug.logError (e, "Unable to load " + id);
      }
      return null;
    }

    protected SequencedSet <? extends TractionId> getTractionIds (Scope scope)
    {
      FormDefinition definition = scope.getCurrent (FormDefinition.class);
      if (definition == null)
      {
        // A missing form definition produces a warning and null, not an empty set.
        logMissingObjectWarning (scope, FormDefinition.class);
        return null;
      }
      else
      {
        TractionId id = getTractionIdFromDefaultTags (scope.getContext(), definition.getFormProperties().toReadOnly(), getTargetType (scope));
        // An id that is found but invalid counts as no id. A valid one is returned as a
        // one-element ordered set.
        if (id != null && id.isValid())
        {
          LinkedHashSet<TractionId> ids = new LinkedHashSet<>();
          ids.add (id);
          return ids;
        }
      }
      return null;
    }

    protected final String getType (Scope scope)
    {
      // This mirrors getEntry, so the type always matches the entry that was chosen: target_type
      // when there is an edit target, the default otherwise.
      TractionId id = FormSdlUtil.getEditTargetId (this, scope);
      if (id != null)
      {
        return getTargetType (scope);
      }
      return getDefaultType (scope);
    }

    /**
     * Subclasses may override this to change the type used when no edit target exists.
     */
    protected String getDefaultType (Scope scope)
    {
      return "single";
    }

    protected String getTargetType (Scope scope)
    {
      return SimpleProperties.loadString (this.getConfiguration(), PROP_NAME_TARGET_TYPE);
    }
  }

  /*======================================================
    Static Methods
   ======================================================*/

  protected static final TractionId getTractionIdFromDefaultTags (Context      context,
                                                                  GetProperty formProps,
                                                                  String       subType)
  {
    // For example, with target_type "project" and default.project=42, the method returns id 42
    // without parsing tags. When the key is absent, the -1 default sends the search on to the
    // tags. Zero counts as a real id.
    GetProperty defaultFormProps = formProps.getNamespace ("default");
    // See if their configuration already gave them the properties directly
    long defaultFqid = SimpleProperties.loadLong (defaultFormProps, subType, -1L);
    if (defaultFqid >= 0)
    {
      return context.getSdkFactory().createTractionId (defaultFqid);
    }

    // The tag search needs both a default.tags spec and a valid project from default.projid; if
    // either is missing, the result is null.
    String defaultTagsSpec = defaultFormProps.getProperty ("tags");
    if (defaultTagsSpec == null)
      return null;
    Project defaultProject = context.getSdkFactory().createProject (
      SimpleProperties.loadInt (defaultFormProps,"projid"));
    if (!defaultProject.isValid())
    {
      return null;
    }

    try
    {
      // The first parsed label whose system type equals subType wins. A parse failure is logged
      // and the method returns null.
      for (LabelName ln : context.getRapidSelector().parseLabelNames (defaultTagsSpec, defaultProject))
      {
        if (subType.equals (ln.getSystemType()))
          return ln.getTractionId();
      }
    }
    catch (UnrecognizedLabelException e)
    {
      Debug.logWarning (Debug.sdltag, e, "Error parsing label names '" + defaultTagsSpec + "' (" + defaultProject +")");
    }

    return null;
  }

  private static final CJournalRequest getCleanJournalRequest (Scope scope)
  {
    // Copy of the current request on volume 't', with searching turned off
    JournalRequest jrequest = scope.getCurrentJournalRequest().copy();
    jrequest.setVolume ('t');
    jrequest.setSearchActive (false);
    return jrequest;
  }

  /*======================================================
    Private Fields
   ======================================================*/
  private static final String PROP_NAME_TARGET_TYPE = "target_type";

  /*======================================================
    Constructors/Initializers
   ======================================================*/

  public EntryFormRelatedEntry (Configuration config)
  {
    super (config);
    // Every EntryFormRelatedEntry requires a target type.
    getRequiredNonBlankProperty (config, PROP_NAME_TARGET_TYPE);
  }

  protected SingleEntries createSingleEntries (Configuration config)
  {
    // The base class receives this nested subclass, so the edit-target and default-tag lookups
    // above replace its own.
    return new EntryFormRelatedSingleEntries (config);
  }
}
