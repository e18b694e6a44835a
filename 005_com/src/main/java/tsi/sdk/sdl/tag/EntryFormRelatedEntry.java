package tsi.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.EntryTag;
import com.bralatix.sdk.data.tag.FieldTag;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

import tsi.sdk.data.FormSdlUtil;

/**
 * Base-class for tags which handle related forms, most commonly from
 * bootstrapping.
 * <p>
 * Subclasses may override:
 * <ol>
 * <li>{@link #getTargetType(Scope)} to identify the type of the related
 * entry (by default the configured "target_type" property).
 * <li>{@link #getDefaultType(Scope)} to identify the type used when there is
 * no edit target (by default "single").
 * </ol>
 * 
 */
public class EntryFormRelatedEntry extends EntryTag {

  public EntryFormRelatedEntry(Configuration config) {
    super(config);
  }
  private static final String PROP_NAME_TARGET_TYPE = "target_type";

  /**
   * Copies the current request so that changing the volume and search flag never alters the
   * scope's own request. The volume is set to 't' and search is turned off before the related
   * entry is loaded.
   */
  private static final CJournalRequest getCleanJournalRequest(Scope scope) {
    JournalRequest jrequest = scope.getCurrentJournalRequest().copy();
    jrequest.setVolume('t');
    jrequest.setSearchActive(false);
    return jrequest;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.bralatix.sdk.sdl.tag.AbstractSdlConfig#validateConfiguration(com.bralatix
   * .sdk .Configuration, java.io.PrintWriter)
   */
  @Override
  public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
    // Fails validation when "target_type" is missing, because getTargetType would then return null
    // and getTractionIdFromDefaultTags calls equals on that subtype.
    if (requireProperty(PROP_NAME_TARGET_TYPE, config, errorStream)) {
      return true;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bralatix.sdk.query.tag.EntryTag#getEntry(com.bralatix.sdk.sdl.Scope)
   */
  @Override
  public final Entry getEntry(Scope scope) {
    // With no edit target this falls back to the scope's current entry. With an edit target it
    // loads that entry and returns null if loading fails.
    TractionId editTarget = FormSdlUtil.getEditTargetId(scope);
    if (editTarget == null) {
      return scope.getCurrentEntry();
    } else {
      try {
        // Authentication and journal failures are only logged, so callers must handle a null
        // entry.
        return scope.getContext().getJournal().getEntry(editTarget, getCleanJournalRequest(scope));
      } catch (AuthenticationException e) {
        Debug.logWarning(Debug.sdl, e, "Unable to load " + editTarget);
      } catch (JournalException e) {
        Debug.logWarning(Debug.sdl, e, "Unable to load " + editTarget);
      }
      return null;
    }
  }

  /**
   * {@inheritDoc}
   * <p>
   * This implementation attempts to load the target TractionId using
   * {@link #getTargetType(Scope)} as the subType. It does this by first checking
   * for a "default" property for the subType on the bootstrap form, and if not
   * found it parses "default_tags" (in the "default_projid" project) and picks
   * the first tag whose system type is the subType.
   */
  @Override
  public TractionId[] getTractionIds(Scope scope) {
    // Without bootstrap form properties there is nothing to resolve, so the result is null rather
    // than an empty array.
    GetProperty formProps = FieldTag.getCurrentBootstrapFormProperties(scope);
    if (formProps == null) {
      return null;
    } else {
      TractionId id = getTractionIdFromDefaultTags(scope.getContext(), formProps, getTargetType(scope));
      // An id that exists but is not valid is treated the same as no id.
      if (id != null && id.isValid()) {
        return new TractionId[] { id };
      } else {
        return null;
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bralatix.sdk.query.tag.EntryTag#getType(com.bralatix.sdk.sdl.Scope)
   */
  @Override
  public final String getType(Scope scope) {
    // Must stay in step with getEntry: an edit target means the target type, otherwise the default
    // type.
    TractionId editTarget = FormSdlUtil.getEditTargetId(scope);
    if (editTarget != null) {
      return getTargetType(scope);
    } else {
      return getDefaultType(scope);
    }
  }

  /**
   * Return the type used when there is no edit target.
   */
  protected String getDefaultType(Scope scope) {
    return "single";
  }

  /**
   * Return the type of the related entry for this relationship.
   */
  protected String getTargetType(Scope scope) {
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_TARGET_TYPE, null);
  }

  /**
   * Resolution order: a "default.<subType>" id, then the first label in "default_tags" whose
   * system type equals subType. The subType must be non-null.
   */
  protected static final TractionId getTractionIdFromDefaultTags(Context context, GetProperty formProps, String subType) {
    // first check for the "default" property of the subtype
    long defaultFqid = SimpleProperties.loadLong(formProps, PropNamespace.ns("default", subType), -1);
    // A missing property yields -1, so zero counts as a real id.
    if (defaultFqid >= 0) {
      return context.getSdkFactory().createTractionId(context, defaultFqid);
    }

    // no default, but maybe a default_tags spec on the form and a
    // default_projid
    String defaultTagsSpec = formProps.getProperty("default_tags");
    if (defaultTagsSpec == null) {
      return null;
    }

    Project defaultProject = context
        .getSdkFactory()
        .createProject(
            context,
            SimpleProperties.loadInt(formProps, "default_projid", -1));
    // A missing "default_projid" loads as -1 and is expected to give an invalid project, which
    // stops the lookup here.
    if (!defaultProject.isValid()) {
      return null;
    }

    try {
      // Only the first matching label is used, and any later matches are ignored.
      for (LabelName ln : context.getRapidSelector().parseLabelNames(defaultTagsSpec, defaultProject)) {
        if (subType.equals(ln.getSystemType())) {
          return ln.getTractionId();
        }
      }
    } catch (UnrecognizedLabelException e) {
      // A parse failure is logged and the result is null, the same as finding no match.
      Debug.logWarning(
          Debug.sdltag,
          e,
          "Error parsing label names '"
              + defaultTagsSpec
              + "' ("
              + defaultProject
              + ")");
    }
    return null;
  }

}
