/*
 * Debug-log options setting built on the generic built-in log-options editor, which supplies the
 * debug log type. After a successful submit, an optional dash-debug mode string is queued as an
 * apply-changes action on the container processor instead of being applied at once. For rendering,
 * the registered debug writers are laid out as two columns in row pairs, each wrapped in a
 * read-only property view. The dash-debug mode list is added to the scope only when the engine was
 * started with the debug argument.
 */
package tsi.sdk.settings;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugLogOptions;
import com.bralatix.sdk.util.log.DebugLogType;
import com.bralatix.sdk.util.log.DebugWriter;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class DebugLogOptionsSetting extends BuiltInLogOptionsSetting {

    public DebugLogOptionsSetting(Configuration con) {
        super(con);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer con) {
        return new DebugLogOptionsSetting.Editor(con, this);
    }

    private static final class Editor extends BuiltInLogOptionsSetting.Editor<DebugLogType,DebugLogOptions> {

        public Editor(SettingContainer con, Setting setting) {
            super(con, setting);
        }

        @Override
        protected final DebugLogType getLogType() {
            return DebugLogType.getInstance();
        }

        @Override
        protected final void onSuccessfulProcess(GetProperty form, GetPutProperty store, DebugLogOptions logOptions) {
            // The "dash" field is optional; when present, the change is queued under this
            // container's name, so it runs only when the container's changes are applied.
            String dashDebug = SimpleProperties.loadString(form, "dash", null);
            if (dashDebug != null) {
                addContainerProcessorApplyChangesAction(getContext(), container.getName(), getContainerProcessorApplyChangesAction(dashDebug));
            }
        }

        @Override
        protected final void modifyScope(Scope scope, GetProperty store, DebugLogOptions type) {
            scope.setVariable("debugModeRows", getDebugStreamGetPropertyRows());
            // Dash-debug modes are exposed only when startup arguments enable debug, so normal
            // runs never show that control.
            if (Engine.startup.getArguments().debug) {
                SimpleProperties.saveList(scope, "dashDebug", Debug.getDashDebugModes(), 1);
            }
        }

        /**
         * Splits the writers in iteration order into a left half, rounded up, and a right half,
         * then pairs them by row. Example: 5 writers give leftSize 3; left holds writers 1–3,
         * right holds 4–5; rows are [1,4], [2,5], [3].
         */
        private final List<List<GetProperty>> getDebugStreamGetPropertyRows() {
            List<GetProperty> left = new ArrayList<>();
            List<GetProperty> right = new ArrayList<>();
            Collection<DebugWriter> allWriters = Debug.getWriters().values();
            int size        = allWriters.size();
            int leftSize    = size / 2;
            // Giving the odd writer to the left column keeps left at least as long as right, which
            // the row loop below depends on because it iterates only over the left list.
            if (size % 2 != 0) {
                ++leftSize;
            }
            int count = 0;
            for (DebugWriter writer : allWriters) {
                GetProperty props = new DebugWriterGetProperty(writer);
                if (count < leftSize) {
                    left.add(props);
                } else {
                    right.add(props);
                }
                ++count;
            }
            List<List<GetProperty>> rows = new ArrayList<>();
            Iterator<GetProperty> leftIter  = left.iterator();
            Iterator<GetProperty> rightIter = right.iterator();
            // With no writers this yields no rows; with an odd count the last row has a single
            // entry.
            while (leftIter.hasNext()) {
                if (rightIter.hasNext()) {
                    rows.add(ImmutableList.of(leftIter.next(), rightIter.next()));
                } else {
                    rows.add(ImmutableList.of(leftIter.next()));
                }
            }
            return rows;
        }

        private final Runnable getContainerProcessorApplyChangesAction(String dashDebug) {
            return new Runnable() {

                @Override
                public final void run() {
                    if (dashDebug != null) {
                        Debug.setDashDebugModes(dashDebug);
                    }
                }
            };
        }
    }

    /**
     * Read-only property view over one debug writer; each lookup reads the writer afresh, so
     * values reflect its current state.
     */
    private static final class DebugWriterGetProperty implements GetProperty {

        private final DebugWriter writer;

        // constructor

        private DebugWriterGetProperty(DebugWriter writer) {
            this.writer = writer;
        }

        // implementation

        @Override
        public final String getProperty(String name) {
            switch (name) {
                case "name":        return writer.getName();
                case "modeEnabled": return NativeTypeConversion.booleanToString(writer.getLogDebug());
                case "desc":        return writer.getDescription();
                // The explicit null case makes a null name return null; without it, switching on a
                // null String would throw NullPointerException.
                case null, default: return null;
            }
        }

        @Override
        public final Set<String> getPropertyNames() {
            // These names must match the switch cases in getProperty, or the template would see
            // properties that always read as null.
            return ImmutableSet.of("name", "modeEnabled", "desc");
        }
    }
}
