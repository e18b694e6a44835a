package tsi.sdk.settings;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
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

/**
 * Debug log options setting; also lists debug writers in two columns and, on a debug startup,
 * exposes dash debug modes.
 */
public final class DebugLogOptionsSetting extends BuiltInLogOptionsSetting
{
    /**
     * Read-only property view of one debug writer for the page; names other than the three listed
     * give null.
     */
    private static final class DebugWriterGetProperty implements GetProperty
    {
        private final DebugWriter writer;
        private DebugWriterGetProperty(DebugWriter writer)
        {
            this.writer = writer;
        }

        @Override
        public final String getProperty(String name)
        {
            switch(name)
            {
                case "name":
                    return writer.getName();
                case "modeEnabled":
                    return NativeTypeConversion.booleanToString(writer.getLogDebug());
                case "desc":
                    return writer.getDescription();
                // A null name matches here instead of throwing from the switch.
                case null, default:
                    return null;
            }
        }

        @Override
        public final String[] getPropertyNames()
        {
            return new String[]{"name", "modeEnabled", "desc"};
        }
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container)
    {
        final Editor editor = new Editor(container);
        editor.init(this);
        return editor;
    }

    private static final class Editor extends BuiltInLogOptionsSetting.Editor<DebugLogType, DebugLogOptions>
    {
        // Transient state
        private final String containerName;
        /**
         * Kept from the container so deferred actions can be registered later against the same
         * context and container name.
         */
        private final Context context;

        private Editor(SettingContainer container)
        {
            this.containerName = container.getName();
            this.context = container.getContext();
        }

        @Override
        protected final DebugLogType getLogType()
        {
            return DebugLogType.getInstance();
        }

        @Override
        protected final void onSuccessfulProcess(GetProperty form,
                                                 GetPutProperty store,
                                                 DebugLogOptions options)
        {
            // Process debug modes, if provided
            String dashDebug = SimpleProperties.loadString(form, "dash", null);
            // Dash modes change only when the form sent a value; they are applied when the
            // container applies its changes, not at once.
            if(dashDebug != null)
            {
                addContainerProcessorApplyChangesAction(
                        context,
                        containerName,
                        getContainerProcessorApplyChangesAction(dashDebug));

            }
        }

        @Override
        protected final void modifyScope(Scope scope, GetProperty store, DebugLogOptions options)
        {
            // Load debug streams
            scope.setVariable("debugModeRows", getDebugStreamGetPropertyRows());
            // Dash debug modes are listed only when the engine was started with the debug
            // argument.
            if(Engine.startup.getArguments().debug)
            {
                // Expose the dash debug modes only when started in debug mode
                SimpleProperties.saveList(scope, "dashDebug", Debug.getDashDebugModes(), 1);
            }
        }

        /**
         * Return debug streams, split into rows of two columns
         *
         * <p>This method retrieves allocated debug streams and splits them into a left and a
         * right column, then pairs them up row by row
         * @return The allocated debug streams, as rows of one or two entries
         */
        private final List<List<GetProperty>> getDebugStreamGetPropertyRows()
        {
            // Load all available GetProperty implementations for settings storing and retrieval,
            // one per available writer, and split them into more-or-less even columns
            final List<GetProperty> left = new ArrayList<>();
            final List<GetProperty> right = new ArrayList<>();
            final Collection<DebugWriter> allWriters = Debug.getStreams().values();

            // The left column gets half of the writers, plus the extra one when the count is odd
            final int size = allWriters.size();
            // The left column takes the extra writer, e.g. 5 writers give 3 left and 2 right, so
            // the last row holds one entry.
            int leftSize = size / 2;
            if(size % 2 != 0) { leftSize++; }

            int count = 0;
            // Writers fill the left column first in iteration order, then the right, so each
            // column reads top to bottom.
            for(DebugWriter writer : allWriters)
            {
                final GetProperty props = new DebugWriterGetProperty(writer);
                if(count < leftSize)
                {
                    left.add(props);
                }
                else
                {
                    right.add(props);
                }
                ++count;
            }

            // Join them together into a single return array
            final List<List<GetProperty>> rows = new ArrayList<>();
            final Iterator<GetProperty> leftIter = left.iterator();
            final Iterator<GetProperty> rightIter = right.iterator();
            // Rows follow the left column, which is never shorter than the right; no writers give
            // no rows.
            while(leftIter.hasNext())
            {
                if(rightIter.hasNext())
                {
                    rows.add(ImmutableList.of(leftIter.next(), rightIter.next()));
                }
                else
                {
                    rows.add(ImmutableList.of(leftIter.next()));
                }
            }
            return rows;
        }

        private final Runnable getContainerProcessorApplyChangesAction(final String dashDebug)
        {
            return new Runnable()
            {
                @Override
                public final void run()
                {
                    if(dashDebug != null)
                    {
                        Debug.setDashDebugModes(dashDebug);
                    }
                }
            };
        }
    }
}
