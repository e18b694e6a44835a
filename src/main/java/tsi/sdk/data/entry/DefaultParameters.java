/*
 * Reads form properties to decide which entry operation a form performs and which entry class it
 * uses. Target ids come from the fqid key, placed in a namespace per operation (copy, read,
 * template, comment, emailreply, copyanddelete, or none for edit); a missing or negative value
 * means no target. getOperation checks the candidates in a fixed order and returns the first one
 * found, then falls back to a forward-link page and finally to a default new entry. The entry
 * class comes from the source configuration's custom_type or class, otherwise from an inheriting
 * comment or reply target, otherwise from the default.
 */
package tsi.sdk.data.entry;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.EntryClassFactory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.edit.TemplateOptions;

import tsi.config.ConfigurationManager;
import tsi.sdk.data.AbstractEntrySource;

public final class DefaultParameters implements AbstractEntrySource.Parameters
{

  /**
   * Namespaces combined with the fqid key through SimplePropertyNameMapper.ns to find each
   * operation's target id; the template and copy namespaces also hold the TemplateOptions that are
   * loaded.
   */
  public static final String
  PROP_NAMESPACE_COPY = "copy";

  public static final String
  PROP_NAMESPACE_READ = "read";

  public static final String
  PROP_NAMESPACE_TEMPLATE = "template";

  public static final String
  PROP_NAMESPACE_COMMENT = "comment";

  public static final String
  PROP_NAMESPACE_EMAIL_REPLY = "emailreply";

  public static final String
  PROP_NAMESPACE_COPY_AND_DELETE = "copyanddelete";

  /**
   * When true, this flag wins over every target id in getOperation.
   */
  public static final String
  PROP_NAME_CREATE_TEMPLATE = "createTemplate";

  public static final
  boolean
  hasEntryClassProperties(final GetProperty entrySourceConfig) {
   // The presence of either key is enough; the values are not checked here.
   if ( entrySourceConfig.hasProperty("custom_type")
        ||
        entrySourceConfig.hasProperty("class")
   ) {
    return(true);
    } else {
    return(false);
   }
  }

  public static final
  EntryClass
  getEffectiveEntryClass(GetProperty entrySourceConfig) {
    return(
     getEffectiveEntryClass(
       SimpleProperties.loadString(entrySourceConfig, "custom_type"),
       SimpleProperties.loadString(entrySourceConfig, "class")
     )
    );
  }

  public static final
  EntryClass
  getEffectiveEntryClass(final String customTypeName, final String className)
  {
   return(
    entryClasses().getEffectiveEntryClass(
     customTypeName, className
    )
   );
  }

  public static final TractionId getIdFromFqid(GetProperty properties, String key) {
    // A missing key loads Long.MIN_VALUE, so it fails the test just like any negative value; "0"
    // or above yields an id.
    long fqid = SimpleProperties.loadLong(properties, key, Long.MIN_VALUE);
    if (fqid >= 0) {
      return Engine.atoms.getEntryId(fqid);
    } else {
      return null;
    }
  }

  private static final
  EntryClassFactory
  entryClasses() {
   return(
    ConfigurationManager.getEntryClasses()
   );
  }

  private final Context context;
  private final GetProperty entrySourceConfig;
  private final GetProperty formProperties;
  private final String fqidKey;
  private final String exactKey;

  public DefaultParameters(Context context, GetProperty entrySourceConfig, GetProperty formProperties, String fqidKey, String exactKey) {
    this.context = context;
    this.entrySourceConfig = entrySourceConfig;
    this.formProperties = formProperties;
    this.fqidKey = fqidKey;
    this.exactKey = exactKey;
  }

  @Override
  public final
  EntrySourceOperation
  getOperation() {

    // Order decides ties: with both a copy fqid and a plain fqid present, copy is chosen and the
    // edit id is ignored.
    if (this.shouldCreateTemplate()) {
      return SimpleEntrySourceOperation.templateNormal();
    }

    TractionId targetId = this.getCopyTargetId();
    if (targetId != null) {
      return SimpleEntrySourceOperation.copy(this.getTarget(targetId), this.getCopyTemplateOptions());
    }
    targetId = this.getEditTargetId();
    if (targetId != null) {
      return SimpleEntrySourceOperation.edit(this.getTarget(targetId), this.getTemplateTarget());
    }
    TractionId readId = this.getReadTargetId();
    if (readId != null) {
      return SimpleEntrySourceOperation.read(this.getTarget(readId));
    }
    targetId = this.getCommentTargetId();
    if (targetId != null) {
      // Comment and reply target the id's getOriginal() rather than the id itself, unlike copy,
      // edit and read.
      return SimpleEntrySourceOperation.comment(this.getTarget(targetId.getOriginal()), this.getTemplateTarget());
    }
    targetId = this.getReplyTargetId();
    if (targetId != null) {
      return SimpleEntrySourceOperation.emailReply(this.getTarget(targetId.getOriginal()), this.getTemplateTarget());
    }
    targetId = this.getCopyAndDeleteTargetId();
    if (targetId != null) {
      // copyAndDelete loads its options from the template namespace, whereas copy uses the copy
      // namespace.
      return SimpleEntrySourceOperation.copyAndDelete(
        this.getTarget(targetId), 
        this.getTemplateOptions()
      );
    }

    // Reached only when none of the target ids is present.
    PageName forwardLinkName = EntryFormUtil.getForwardLinkPageName(this.context, this.formProperties);

    if (forwardLinkName != null) {
      return SimpleEntrySourceOperation.newNamedPage(forwardLinkName, this.getTemplateTarget());
    }

    return this.getDefaultOperation();

  } // end of getOperation()

  private final EntrySourceOperation getDefaultOperation() {
    return SimpleEntrySourceOperation.defaultNew(this.getTemplateTarget(), this.getTemplateOptions());
  }

  private final Target getTarget(TractionId id) {
    // All targets share one exact-version flag, read from exactKey and defaulting to false.
    return new SimpleTarget(id, this.getUseExactVersion());
  }

  @Override
  public final EntryClass getEffectiveEntryClass()
  {
   // Without class properties, a comment or reply target whose class lets comments inherit it
   // supplies the class; in every other case the default class is used.
   if ( !hasEntryClassProperties(this.entrySourceConfig) ) {
    EntryClass
    targetEntryClass = this.getCommentOrReplyTargetEntryClass();

    if ( targetEntryClass != null
         &&
         targetEntryClass.commentsInheritEntryClassByDefault()
    ) {
     return(targetEntryClass);
    }

    return entryClasses().getDefaultEntryClass();
   } else {
    return getEffectiveEntryClass(this.entrySourceConfig);
   }
  }

  @Override
  public final String getFqidKey() {
    return fqidKey;
  }

  private final TractionId getIdFromFqidInProperties(String namespace) {
    return getIdFromFqid(formProperties, SimplePropertyNameMapper.ns(namespace, this.fqidKey));
  }

  private final boolean getUseExactVersionFromProperties() {
    return SimpleProperties.loadBoolean(this.formProperties, this.exactKey, false);
  }

  private final TractionId getCopyTargetId() {
    return getIdFromFqidInProperties(PROP_NAMESPACE_COPY);
  }

  private final TractionId getEditTargetId() {
    // A null namespace means the plain fqid key, without any prefix.
    return getIdFromFqidInProperties(null);
  }

  private final TractionId getReadTargetId() {
    return getIdFromFqidInProperties(PROP_NAMESPACE_READ);
  }

  private final TractionId getTemplateTargetId() {
    return getIdFromFqidInProperties(PROP_NAMESPACE_TEMPLATE);
  }

  private final TractionId getCommentTargetId() {
    return getIdFromFqidInProperties(PROP_NAMESPACE_COMMENT);
  }

  private final TractionId getReplyTargetId() {
    return getIdFromFqidInProperties(PROP_NAMESPACE_EMAIL_REPLY);
  }

  private final TractionId getCopyAndDeleteTargetId() {
    return getIdFromFqidInProperties(PROP_NAMESPACE_COPY_AND_DELETE);
  }

  private final boolean getUseExactVersion() {
    return getUseExactVersionFromProperties();
  }

  private final Target getTemplateTarget() {
    TractionId templateId = getTemplateTargetId();
    // No template fqid gives a null template, which makes hasTemplate false on the operation.
    if (templateId == null) {
      return null;
    } else {
      return new SimpleTarget(templateId, getUseExactVersion());
    }
  }

  private final TemplateOptions getTemplateOptions() {
    TemplateOptions returnValue = new TemplateOptions();
    // Options are loaded from the template namespace of the form properties.
    returnValue.loadInstance(this.formProperties.getNamespace(PROP_NAMESPACE_TEMPLATE));
    return returnValue;
  }

  private final TemplateOptions getCopyTemplateOptions() {
    TemplateOptions returnValue = new TemplateOptions();
    returnValue.loadInstance(this.formProperties.getNamespace(PROP_NAMESPACE_COPY));
    return returnValue;
  }

  private final boolean shouldCreateTemplate() {
    return SimpleProperties.loadBoolean(this.formProperties, PROP_NAME_CREATE_TEMPLATE, false);
  }

  /**
   * The comment target takes precedence over the reply target; null is returned when neither
   * exists, when the target's class does not let comments inherit it, or when the lookup fails.
   */
  private final EntryClass getCommentOrReplyTargetEntryClass()
  {
   TractionId
   targetId = getCommentTargetId();

   if ( targetId == null ) {
    targetId = getReplyTargetId();
   }

   if ( targetId == null ) {
    return(null);
   }

   try {
    EntryClass
    targetEntryClass = Engine.meta.getEntryInfo(targetId.getFqid()).getEntryClass();
    if ( !targetEntryClass.commentsInheritEntryClassByDefault() ) {
     return(null);
    } else {
     return(targetEntryClass);
    }
   } catch ( EntryOutOfRangeException e ) {
    // A target out of range is logged and treated as no target class, so the caller falls back to
    // the default class.
    Debug.logWarning(
     Debug.forms,
     e,
     "Failed to look up entry info for " + targetId
    );
    return(null);
   }
  } // end of getCommentOrReplyTargetEntryClass

}
