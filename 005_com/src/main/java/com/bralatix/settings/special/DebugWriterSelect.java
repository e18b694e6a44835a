package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;
import com.bralatix.settings.Select;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * An implementation of {@link Setting} that displays a drop-down menu for a list of {@link DebugWriter}'s. Works in
 * conjunction with the {@link Debug} class. The options are only added for server administrators. Configuration
 * options for this class include:
 * <ul>
 * <li><b>include</b> - if set, only the writers named in this list are offered</li>
 * <li><b>exclude</b> - if set and <b>include</b> is not, the writers named in this list are not offered</li>
 * </ul>
 */
public final class DebugWriterSelect extends Select {

    /**
     * @see com.bralatix.settings.Select#getEditor(SettingContainer)
     */
    @Override
    public final SettingEditor getEditor(final SettingContainer container) {
        SingleSelectEditor ret = this.getSelectEditor(container);
        // Users who are not server administrators get the editor with no options added.
        if (container.getContext().getSecurityManager().checkServerAdminQ()) {
            // Create a Select for a list of DebugWriter's. Note that we have to respect the "include" or "exclude"
            // parameters if set in the configuration of this setting.
            Iterator<DebugWriter> debugWriters = Debug.getStreams().values().iterator();
            Configuration config = getConfiguration();
            ArrayList<String> typelist = new ArrayList<String>();
            String includeWriters = SimpleProperties.loadString(config, "include", null);
            boolean include;
            // When both lists are set, include wins and exclude is ignored.
            if (includeWriters != null) {
                include = true;
                NativeTypeConversion.stringToList(includeWriters, typelist);
            } else {
                include = false;
                String excludeWriters = SimpleProperties.loadString(config, "exclude", null);
                if (excludeWriters != null) {
                    NativeTypeConversion.stringToList(excludeWriters, typelist);
                }
            }
            HashSet<String> incExcWriters = new HashSet<String>(typelist);
            while (debugWriters.hasNext()) {
                DebugWriter writer = debugWriters.next();
                String name = writer.getName();
                // With include, only listed writers pass; with exclude, only unlisted ones pass.
                // When neither is set, the empty set lets every writer through.
                if (include == incExcWriters.contains(name)) {
                    ret.addOptionWithDescription(name, name, writer.getDescription());
                }
            }
        }
        return ret;
    }
}
