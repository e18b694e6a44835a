/*
 * Decides whether an entry may be printed. Printing is restricted only in spaces whose settings
 * enable the control. In those spaces, a user in the journal's super-user group, or an entry
 * carrying the space's configured exception label, is still allowed. The super-user answer is
 * cached in a global scope variable, so the group lookup runs once per scope's globals.
 */
package com.bralatix.controlprint;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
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

public final class ControlPrintUtil
{
    private static final String JOURNAL_PROP_NAME_SUPER_USERS_GROUP = "controlprint_superuser_group";
    private static final String PROJECT_PROP_NAME_ENABLED = "controlprint_enabled";
    private static final String PROJECT_PROP_NAME_LABELNAME_EXCEPTION = "controlprint_labelname_exception";

    /**
     * Holds a Boolean in the scope's globals; null means the group has not yet been checked.
     */
    private static final String VAR_IS_SUPER_USER = "__controlprint_su";

    private ControlPrintUtil()
    {
        super();
    }

    private static final void setIsSuperUser(Scope scope, Boolean value)
    {
        scope.setGlobalVariable(VAR_IS_SUPER_USER, value);
    }

    private static final Boolean getIsSuperUser(Scope scope)
    {
        return (Boolean)scope.getGlobalVariable(VAR_IS_SUPER_USER);
    }


    public static final boolean isSuperUser(Context context)
    {
        Scope scope = context.getCurrentScope();
        Boolean value = getIsSuperUser(scope);
        if (value == null) {
            // Only the first call for a scope computes membership; later calls read the stored
            // Boolean.
            value = GroupSelect.userIsMemberOfJournalSettingValueGroup(context, JOURNAL_PROP_NAME_SUPER_USERS_GROUP);
            setIsSuperUser(scope, value);
        }
        return value;
    }

    public static final boolean isControlEnabledForSpace(Context context, Project project)
    {
        return SimpleProperties.loadBoolean(project.getSettings(context), PROJECT_PROP_NAME_ENABLED, false);
    }

    public static final LabelName getExceptionLabelName(Context context, Project project)
    {
        String lnStr = SimpleProperties.loadString(project.getSettings(context), PROJECT_PROP_NAME_LABELNAME_EXCEPTION, null);
        // A missing or whitespace-only setting means there is no exception label.
        if (StringUtils.isBlank(lnStr)) {
            return null;
        }
        // The setting is taken as a topic label name and formatted for the rapid selector before
        // it is parsed within the project.
        String lnSpec = LabelNameUtil.getRapidSelectorFormattedLabelName(null, LabelType.TOPIC, lnStr, false);
        try {
            LabelName ln = context.getRapidSelector().parseLabelName(lnSpec, project);
            // A name that does not parse or is invalid is treated as no exception, the same as a
            // missing setting.
            if (ln == null || !ln.isValid()) {
                return null;
            }
            return ln;
        }
        catch (UnrecognizedLabelException e) {
            Debug.logWarning(e, "Cannot identify the LabelName " + lnSpec + " in the " + project + " space");
            return null;
        }
    }

    public static final boolean hasExceptionLabel(Entry entry)
    {
        LabelName exceptionLn = getExceptionLabelName(entry.getJournalRequest().getContext(), entry.getTractionId().getProject());
        if (exceptionLn == null) {
            return false;
        }
        // Only the entry's normal labels are compared, and the first match returns true.
        LabelIterator labels = entry.getAllLabels().getNormal();
        while (labels.hasNext()) {
            Label label = (Label)labels.next();
            if (label.getLabelName().equals(exceptionLn)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean printingAllowed(Entry entry)
    {
        if (entry == null) {
            return false;
        }
        Context context = entry.getJournalRequest().getContext();
        // Example: in an enabled space, a user outside the super-user group viewing an entry
        // without the exception label gets false, while in a space without the setting anyone gets
        // true.
        if (isControlEnabledForSpace(context, entry.getTractionId().getProject())) {
            if (isSuperUser(context)) {
                return true;
            }
            if (hasExceptionLabel(entry)) {
                return true;
            }
            return false;
        }
        return true;
    }


}
