/*
 * Works out which entry operation a form performs, and which entry class it uses, from the form
 * properties and the entry-source configuration. getOperation checks a fixed order: the
 * createTemplate flag first, then an fqid under the copy namespace, with no namespace (edit),
 * under read, comment, emailreply and copyanddelete, then a forward-link page name, and otherwise
 * a default new entry. The fqid key and the exact-version key come from the caller. Every target
 * is built with the same exact-version flag. The entry class comes from the config's custom_type
 * or class, else from a comment or reply target whose comments inherit its class, else from the
 * factory default.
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

/**
 * Determines the entry source operation and entry class from the form properties.
 * Currently tied to field namespace conventions.
 *
 */
public final class DefaultParameters implements AbstractEntrySource.Parameters {
	/**
	 * Each target's key is built by SimplePropertyNameMapper.ns from one of these namespaces and
	 * fqidKey. Edit uses no namespace, and template and copy also name the sub-namespaces that
	 * TemplateOptions are loaded from.
	 */
	public static final String PROP_NAMESPACE_COPY = "copy";
	public static final String PROP_NAMESPACE_READ = "read";
	public static final String PROP_NAMESPACE_TEMPLATE = "template";
	public static final String PROP_NAMESPACE_COMMENT = "comment";
	public static final String PROP_NAMESPACE_EMAIL_REPLY = "emailreply";
	public static final String PROP_NAMESPACE_COPY_AND_DELETE = "copyanddelete";

	/**
	 * When this boolean is true, getOperation returns a template operation before it looks for any
	 * target.
	 */
	public static final String PROP_NAME_CREATE_TEMPLATE = "createTemplate";

	public static final boolean hasEntryClassProperties(GetProperty entrySourceConfig) {
		// Either key counts as soon as it is present, whatever its value.
		if (entrySourceConfig.hasProperty("custom_type")
				|| entrySourceConfig.hasProperty("class"))
			return true;
		else
			return false;
	}

	public static final EntryClass getEffectiveEntryClass(GetProperty entrySourceConfig) {
		return getEffectiveEntryClass(
				SimpleProperties.loadString(entrySourceConfig, "custom_type"),
				SimpleProperties.loadString(entrySourceConfig, "class"));
	}

	public static final EntryClass getEffectiveEntryClass(String customTypeName, String className) {
		// Resolving the two names is left to the entry class factory held by ConfigurationManager.
		return entryClasses().getEffectiveEntryClass(customTypeName, className);
	}

	public static final TractionId getIdFromFqid(GetProperty properties, String key) {
		// -1 is the default for a missing key and is treated as no target. Any other value is
		// resolved to the original version of that entry.
		long fqid = SimpleProperties.loadLong(properties, key, -1);
		if (fqid != -1)
			return Engine.atoms.getEntryId(fqid).getOriginal();
		else
			return null;
	}

	private static final EntryClassFactory entryClasses() {
		return ConfigurationManager.getEntryClasses();
	}

	private final Context context;
	private final GetProperty entrySourceConfig;
	private final GetProperty formProperties;
	private final String fqidKey;
	private final String exactKey;

	public DefaultParameters(Context context, GetProperty entrySourceConfig,
			GetProperty formProperties, String fqidKey, String exactKey) {
		this.context = context;
		this.entrySourceConfig = entrySourceConfig;
		this.formProperties = formProperties;
		this.fqidKey = fqidKey;
		this.exactKey = exactKey;
	}

	/**
	 * The first check that matches wins. For example, a form carrying fqids both under copy and
	 * with no namespace becomes a copy, not an edit.
	 */
	@Override public final EntrySourceOperation getOperation() {
		// no target
		if (shouldCreateTemplate())
			return SimpleEntrySourceOperation.templateNormal();

		// target
		TractionId targetId;
		targetId = getCopyTargetId();
		if (targetId != null)
			return SimpleEntrySourceOperation.copy(getTarget(targetId), getCopyTemplateOptions());

		targetId = getEditTargetId();
		if (targetId != null)
			return SimpleEntrySourceOperation.edit(getTarget(targetId), getTemplateTarget());

		// A read operation carries no template target or options.
		TractionId readId = getReadTargetId();
		if (readId != null)
			return SimpleEntrySourceOperation.read(getTarget(readId));

		targetId = getCommentTargetId();
		if (targetId != null)
			return SimpleEntrySourceOperation.comment(getTarget(targetId), getTemplateTarget());

		targetId = getReplyTargetId();
		if (targetId != null)
			return SimpleEntrySourceOperation.emailReply(getTarget(targetId), getTemplateTarget());

		targetId = getCopyAndDeleteTargetId();
		// Copy-and-delete loads its options from the template namespace, while copy loads from the
		// copy namespace.
		if (targetId != null)
			return SimpleEntrySourceOperation.copyAndDelete(getTarget(targetId), getTemplateOptions());

		// A forward-link page name is looked at only when none of the fqid keys above held a
		// target.
		PageName forwardLinkName = EntryFormUtil.getForwardLinkPageName(context, formProperties);
		if (forwardLinkName != null)
			return SimpleEntrySourceOperation.newNamedPage(forwardLinkName, getTemplateTarget());

		return getDefaultOperation();
	}

	private final EntrySourceOperation getDefaultOperation() {
		return SimpleEntrySourceOperation.defaultNew(getTemplateTarget(), getTemplateOptions());
	}

	private final Target getTarget(TractionId id) {
		// Every target gets the same exact-version flag, read from exactKey with a default of
		// false.
		return new SimpleTarget(id, getUseExactVersion());
	}

	@Override public final EntryClass getEffectiveEntryClass() {
		// A custom_type or class in the configuration always overrides any class inherited from a
		// comment or reply target.
		if (!hasEntryClassProperties(entrySourceConfig)) {
			final EntryClass targetEntryClass = getCommentOrReplyTargetEntryClass();
			// The target's class is used only when its comments inherit it by default; otherwise
			// the factory's default class applies.
			if (targetEntryClass != null && targetEntryClass.commentsInheritEntryClassByDefault())
				return targetEntryClass;
			return entryClasses().getDefaultEntryClass();
		} else
			return getEffectiveEntryClass(entrySourceConfig);
	}

	@Override public final String getFqidKey() { return this.fqidKey; }
	private final TractionId getIdFromFqidInProperties(String namespace) {
		return getIdFromFqid(formProperties, SimplePropertyNameMapper.ns(namespace, fqidKey));
	}
	private final boolean getUseExactVersionFromProperties() {
		return SimpleProperties.loadBoolean(formProperties, exactKey, false);
	}

	private final TractionId getCopyTargetId() { return getIdFromFqidInProperties(PROP_NAMESPACE_COPY); }
	/**
	 * The edit target is the fqid stored directly under fqidKey, with no namespace.
	 */
	private final TractionId getEditTargetId() { return getIdFromFqidInProperties(null); }
	private final TractionId getReadTargetId() { return getIdFromFqidInProperties(PROP_NAMESPACE_READ); }
	private final TractionId getTemplateTargetId() { return getIdFromFqidInProperties(PROP_NAMESPACE_TEMPLATE); }
	private final TractionId getCommentTargetId() { return getIdFromFqidInProperties(PROP_NAMESPACE_COMMENT); }
	private final TractionId getReplyTargetId() { return getIdFromFqidInProperties(PROP_NAMESPACE_EMAIL_REPLY); }
	private final TractionId getCopyAndDeleteTargetId() {
		return getIdFromFqidInProperties(PROP_NAMESPACE_COPY_AND_DELETE);
	}
	private final boolean getUseExactVersion() { return getUseExactVersionFromProperties(); }

	/**
	 * Returns null when there is no template fqid, and the operations built above receive that
	 * null as their template.
	 */
	private final Target getTemplateTarget() {
		final TractionId templateId = getTemplateTargetId();
		if (templateId == null)
			return null;
		return new SimpleTarget(templateId, getUseExactVersion());
	}

	private final TemplateOptions getTemplateOptions() {
		TemplateOptions options = new TemplateOptions();
		options.loadInstance(formProperties.getNamespace(PROP_NAMESPACE_TEMPLATE));
		return options;
	}

	private final TemplateOptions getCopyTemplateOptions() {
		TemplateOptions options = new TemplateOptions();
		options.loadInstance(formProperties.getNamespace(PROP_NAMESPACE_COPY));
		return options;
	}

	private final boolean shouldCreateTemplate() {
		return SimpleProperties.loadBoolean(formProperties, PROP_NAME_CREATE_TEMPLATE, false);
	}

	/**
	 * Gets the {@link EntryClass} for the target of either the comment operation or the
	 * reply operation, if any, and if that is one whose comments should be
	 * of the entry class of their target by default.
	 * @return the entry class for the comment target or null if this is not a comment
	 * 		operation/the comments don't inherit the entry class or the comment target entry
	 * 		could not be looked up.
	 */
	private final EntryClass getCommentOrReplyTargetEntryClass() {
		// The comment target is checked first, so it wins when both a comment and a reply fqid are
		// present.
		TractionId targetId = getCommentTargetId();
		if (targetId == null)
			targetId = getReplyTargetId();
		if (targetId == null)
			return null;
		try {
			EntryClass targetEntryClass = Engine.meta.getEntryInfo(targetId.getFqid()).getEntryClass();
			if (!targetEntryClass.commentsInheritEntryClassByDefault())
				return null;
			return targetEntryClass;
		} catch (EntryOutOfRangeException e) {
			Debug.logWarning(Debug.forms, e, "Failed to look up entry info for " + targetId);
			return null;
		}
	}
}
