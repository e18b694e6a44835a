package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import org.apache.commons.lang3.StringUtils;

/**
 * True if the current draft on the current journal request is in preview mode.
 * 
 */
public class JournalRequestDraftPreviewMode extends BooleanTag {
    /**
     * String of the project name. Mutually exclusive with <b>id</b>. <b>proj</b> wins.
     */
    public static final String ATTR_PROJ_NAME = "proj";
    /**
     * String/Integer representing the project id. Mutually exclusive with <b>proj</b>.
     */
    public static final String ATTR_PROJ_ID = "id";

    /**
     * Boolean indicating if the current journal request project should be checked. This takes
     * precedence over other project selectors.
     */
    public static final String ATTR_CURRENT = "current";


//-------------------------------------------------------------------------
//
// Constructors
//
//-------------------------------------------------------------------------

    public JournalRequestDraftPreviewMode(Configuration info) {
        super(info);
    }

//-------------------------------------------------------------------------
//
// Implementation
//
//-------------------------------------------------------------------------

    @Override
    public final boolean isTrue(Scope scope) {
        // The entry id defaults to null; subclasses can narrow the check to one entry.
        return scope.getCurrentJournalRequest().isDraftPreviewMode(getProject(scope), getEntryId(scope));
    }

    /**
     * Override for more control. The order of the logic is:
     * <ol>
     * <li>If {@link #ATTR_CURRENT} indicates that the current project is being checked, return the
     * current journal request project.</li>
     * <li>If the {@link #ATTR_PROJ_NAME} value resolves to a valid project, return it.</li>
     * <li>If the {@link #ATTR_PROJ_ID} value resolves to a valid project, return it.</li>
     * <li>return null</li>
     * </ol>
     */
    protected Project getProject(Scope scope) {
        String current = getAttributeValue(ATTR_CURRENT, scope);
        // A present but non-boolean "current" value counts as false, so selection falls to the
        // other attributes.
        if ((current != null) && NativeTypeConversion.string2boolean(current, false)) {
            return scope.getCurrentJournalRequest().getProject();
        }

        Context context = scope.getContext();
        String projectName = getAttributeValue(ATTR_PROJ_NAME, scope);
        // A blank or invalid name falls through to the id attribute.
        if (StringUtils.isNotBlank(projectName)) {
            Project proj = context.getSdkFactory().createProject(projectName);
            if (proj.isValid()) {
                return proj;
            }
        }

        // A missing or non-numeric id becomes -1, which is then checked for validity.
        int projectId = NativeTypeConversion.stringToInt(getAttributeValue(ATTR_PROJ_ID, scope), -1);
        Project fromId = context.getSdkFactory().createProject(projectId);
        if (fromId.isValid()) {
            return fromId;
        }

        // Null is returned when no selector finds a valid project; isDraftPreviewMode receives
        // that null.
        return null;
    }

    /**
     * Override for more control. The default implementation returns null.
     */
    protected TractionId getEntryId(Scope scope) {
        return null;
    }
}
