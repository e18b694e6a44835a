/*
 * Decides whether a user may print an entry or view from per-space settings. A space setting
 * switches control on, and it is off when the setting is absent. When control is on, printing is
 * allowed only for members of a journal-configured super-user group, or for entries that carry a
 * configured exception label. The super-user answer is cached in the scope's global variables, so
 * the group lookup runs at most once per scope.
 */
package com.bralatix.controlprint;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.settings.GroupSelect;

public final class ControlPrintUtil {
	private static final String JOURNAL_PROP_NAME_SUPER_USERS_GROUP = "controlprint_superuser_group";
	private static final String PROJECT_PROP_NAME_ENABLED = "controlprint_enabled";
	private static final String PROJECT_PROP_NAME_LABELNAME_EXCEPTION = "controlprint_labelname_exception";

	/**
	 * Global variable that holds the cached super-user Boolean; null means the value has not been
	 * computed yet for this scope.
	 */
	private static final String VAR_IS_SUPER_USER = "__controlprint_su";

	private final static void setIsSuperUser(final Scope scope, final Boolean value) {
		scope.setGlobalVariable(VAR_IS_SUPER_USER, value);
	}

	private final static Boolean getIsSuperUser(final Scope scope) {
		return (Boolean) scope.getGlobalVariable(VAR_IS_SUPER_USER);
	}

	/**
	 * On a cache miss this resolves group membership through the journal setting and stores the
	 * result, false included, so later calls in the same scope read the variable instead of
	 * repeating the lookup.
	 */
	public final static boolean isSuperUser(final Context context) {
		final Scope scope = context.getCurrentScope();
		Boolean value = getIsSuperUser(scope);
		if (value == null) {
			value = GroupSelect.userIsMemberOfJournalSettingValueGroup(context, JOURNAL_PROP_NAME_SUPER_USERS_GROUP);
			setIsSuperUser(scope, value);
		}
		return value;
	}

	/**
	 * The context argument is not read; an unset property yields false, so an unconfigured space
	 * is not controlled.
	 */
	public final static boolean isControlEnabledForSpace(final Context context, final Project project) {
		return SimpleProperties.loadBoolean(project.getSettings(), PROJECT_PROP_NAME_ENABLED, false);
	}

	/**
	 * Returns null when the setting is blank, when parsing gives null or an invalid name, or when
	 * the label is unrecognized, which is logged as a warning. Callers therefore treat null as "no
	 * exception label".
	 */
	public final static LabelName getExceptionLabelName(final Context context, final Project project) {
		final String lnStr = SimpleProperties.loadString(project.getSettings(), PROJECT_PROP_NAME_LABELNAME_EXCEPTION,null);
		if (StringUtils.isBlank(lnStr)) {
			return null;
		}
		// The raw setting text is first wrapped as a topic-typed selector spec, and that spec is
		// then parsed against this project.
		final String lnSpec = LabelNameUtil.getRapidSelectorFormattedLabelName(null, LabelType.TOPIC, lnStr, false);
		try {
			final LabelName ln = context.getRapidSelector().parseLabelName(lnSpec, project);
			if (ln == null || !ln.isValid()) {
				return null;
			}
			return ln;
		} catch (final UnrecognizedLabelException e) {
			Debug.logWarning(e, "Cannot identify the LabelName " + lnSpec + " in the " + project + " space");
		}
		return null;
	}

	/**
	 * The exception label is re-read from settings on every call, and only the entry's normal
	 * labels are compared, using equals.
	 */
	public final static boolean hasExceptionLabel(final Entry entry) {
		final LabelName exceptionLn = getExceptionLabelName(entry.getJournalRequest().getContext(), entry.getTractionId().getProject());
		if (exceptionLn == null) {
			return false;
		}
		LabelIterator labels;
		for (labels = entry.getAllLabels().getNormal(); labels.hasNext();) {
			if (labels.next().getLabelName().equals(exceptionLn)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks run in order: a null entry gives false; an uncontrolled space gives true for
	 * everyone; otherwise super-users, then entries bearing the exception label, are allowed.
	 */
	public final static boolean printingAllowed(final Entry entry) {
		if (entry == null) {
			return false;
		}

		final Context context = entry.getJournalRequest().getContext();
		if (isControlEnabledForSpace(context, entry.getTractionId().getProject())) {
			if (isSuperUser(context)) {
				return true;
			}
			if (hasExceptionLabel(entry)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	/** Stops instantiation */
	private ControlPrintUtil() {
	}
}
