/*
 * A select setting whose options are the registered debug writers, each shown with its description
 * and filtered by a configured "include" or "exclude" list.
 */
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

public final class DebugWriterSelect
  extends Select
{
  public DebugWriterSelect(Configuration config) {
    super(config);
  }

  @Override
  public final SettingEditor getEditor(SettingContainer container) {
    Select.SingleSelectEditor ret = getSelectEditor(container);

    // Only a server admin gets writer options. For anyone else the editor comes back with only
    // what getSelectEditor put in it.
    if (container.getContext().getSecurityManager().checkServerAdminQ()) {
      Configuration config = getConfiguration();
      ArrayList<String> typelist = new ArrayList<String>();
      String includeWriters = SimpleProperties.loadString(config, "include", null);
      boolean include;
      // "include" takes priority. When it is present, "exclude" is not read at all.
      if (includeWriters != null) {
        include = true;
        NativeTypeConversion.stringToList(includeWriters, typelist);
      } else {
        include = false;
        String excludeWriters = SimpleProperties.loadString(config, "exclude", null);
        if (excludeWriters != null)
          NativeTypeConversion.stringToList(excludeWriters, typelist);
      }

      HashSet<String> incExcWriters = new HashSet<String>(typelist);

      for (DebugWriter writer : Debug.getWriters().values()) {
        String name = writer.getName();
        // With include set to true, only the listed writers are added. With false, the listed ones
        // are skipped. When neither list is given, the set is empty and include is false, so every
        // writer is added.
        if (include == incExcWriters.contains(name))
          ret.addOptionWithDescription(name, name, writer.getDescription());
      }
    }

    return ret;
  }
}
