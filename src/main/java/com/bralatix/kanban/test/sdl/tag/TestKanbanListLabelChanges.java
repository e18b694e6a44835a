package com.bralatix.kanban.test.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.kanban.list.KanbanListTestUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.edit.LabelChanges;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Prints the label changes for a specified <i>current</i> attribute and the <b>list</b>
 * present in the current scope when a label is added (if {@code mode} equals
 * <b>add</b>) or removed (if {@code mode} equals <b>remove</b>).
 * </p>
 * 
 */
public final class TestKanbanListLabelChanges extends Tag {
    public TestKanbanListLabelChanges(Configuration config) {
        super(config);
        // The field is volatile, so a mode set at configuration time is visible to threads that
        // later call eval.
        mode = ObjectsUtil.enumFromString(KanbanListTestUtil.Mode.class, config.getProperty(PROP_NAME_MODE), null);
    }

    /** The name of the {@code mode} property, the possible values of which are
     * the string values of {@code KanbanListTestUtil.Mode}.
     * */
    private static final String PROP_NAME_MODE = "mode";

    /** The name of the attribute for current label names. */
    static final String ATTR_CURRENT_LABEL_NAMES = "current";

    /** The mode, set during the configuration stage. */
    private volatile KanbanListTestUtil.Mode mode;

    /**
     * Returns true when there are errors. A blank or unrecognized mode is reported and rejected,
     * so the constructor only sees a valid mode.
     */
    public final boolean validateConfiguration(Configuration config, PrintWriter errors) {
        String modeStr = config.getProperty(PROP_NAME_MODE);
        if(StringUtils.isBlank(modeStr)) {
            errors.println(missingOrBlankRequiredPropertyException(config, PROP_NAME_MODE).getMessage());
            return true;
        }
        // Relies on enumFromString returning the given default, null, for names it does not
        // recognize.
        if (ObjectsUtil.enumFromString(KanbanListTestUtil.Mode.class, modeStr, null) == null) {
            errors.println("'" + modeStr + "' is not a valid value for the "
                    + PROP_NAME_MODE + " property (must be 'add' or 'remove').");
            return true;
        }
        return false;
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Requires an enclosing list. Without one it logs a warning and prints nothing.
        ListContext list = scope.getCurrent(ListContext.class);
        if (list == null) {
            logMissingObjectWarning(scope, ListContext.class);
            return;
        }

        final Set<LabelName> labelNames;
        try {
            labelNames = getCurrentLabelNames(scope);
        } catch (UnrecognizedLabelException e) {
            // A label that cannot be parsed prints nothing rather than failing the page.
            Debug.logWarning(Debug.test, e, "Can't parse current label names");
            return;
        }

        out.print(getLabelChanges(scope, list, mode, labelNames));
    }

    /** Gets the label changes, or throws {@code IllegalArgumentException} if
     * the specified list is not a supported kanban view type (board start
     * column, board NOB column, swimlane or default swimlane).
     *
     * @param   scope   The scope, which provides the context.
     * @param   list    The list.
     * @param   mode    The mode.
     * @param   labelNames The current label names.
     *
     * @return  The label change set.
     */
    private final LabelChanges getLabelChanges(Scope scope, ListContext list, KanbanListTestUtil.Mode mode, Set<LabelName> labelNames) {
        // Dispatches on the list type name. Any other type throws instead of printing, so this tag
        // is usable only inside one of these four kanban list types.
        switch (list.getType().getName()) {
        case "kanban_board_start_column_entries":
            return KanbanListTestUtil.getStartColumnListLabelChanges(scope.getContext(), list, mode, labelNames);
        case "kanban_board_nob_column_entries":
            return KanbanListTestUtil.getNOBColumnListLabelChanges(scope.getContext(), list, mode, labelNames);
        case "kanban_swimlane_column_entries":
            return KanbanListTestUtil.getSwimlaneColumnListLabelChanges(scope.getContext(), list, mode, labelNames);
        case "kanban_default_swimlane_column_entries":
            return KanbanListTestUtil.getDefaultSwimlaneColumnListLabelChanges(scope.getContext(), list, mode, labelNames);
        default:
            throw new IllegalArgumentException("Unsupported list type "
                    + list.getType().getName() + ".");
        }
    }
    
    private final Set<LabelName> getCurrentLabelNames(Scope scope)
            throws UnrecognizedLabelException {
        return ImmutableSet.copyOf(scope.getContext().getRapidSelector().parseLabelNames(
                getAttributeValue(
                        ATTR_CURRENT_LABEL_NAMES,
                        scope),
                scope.getCurrentJournalRequest().getOnlyProject()));
    }
}
