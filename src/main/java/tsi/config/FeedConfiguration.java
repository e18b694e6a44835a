/*
 * Reads misc/feed.properties under a configuration directory and sorts the names listed under
 * entry_properties into two groups. Names whose own key loads a list of rules are kept with those
 * rules; the remaining names are kept as standard properties. createInstance builds an empty
 * configuration and runs init. Afterwards includeStandardProperty tests membership in the standard
 * group, and getSpecialProperties hands out a copy of the rule map. A missing file leaves both
 * groups empty.
 */
package tsi.config;

import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

//----------------------------------------------------------------------------------------
public final class FeedConfiguration
{
  public static final String PROPERTIES_FILE = "feed.properties";
  public static final String KEY_FREQUENCY = "frequency";
  public static final String KEY_ENTRY_PROPERTIES = "entry_properties";
  
  public static final String RULE_FEED = "feed/";
  public static final String RULE_ENTRY = "entry/";
  
  /**
   * Within one init call, each listed name goes into either special or standard, not both.
   */
  private final Map<String,List<String>> special = new HashMap<String,List<String>>();
  private final Set<String> standard = new HashSet<String>();
  
  //----------------------------------------------------------------------------------------
  /**
   * Load the feed properties file from the misc configuration directory, if present.
   */
  public static final FeedConfiguration createInstance(String configdir)
  {
    FeedConfiguration config = new FeedConfiguration();
    config.init(configdir);
    return config;
  }

  //----------------------------------------------------------------------------------------
  public final void init(String configdir)
  {
    // For configdir "/etc/app" on a Unix system, this builds /etc/app/misc/feed.properties.
    String file = configdir + File.separator + "misc" + File.separator + PROPERTIES_FILE;
    File f = new File(file);
    if (f.exists())
    {
      FileInputStream in = null;
      try
      {
        in = new FileInputStream(f);
        Properties props = new Properties();
        props.load(in);
        MapPropertyStore map = new MapPropertyStore(PROPERTIES_FILE,props);

        List<String> entryProperties = new ArrayList<String>();
        SimpleProperties.loadList(map, KEY_ENTRY_PROPERTIES, entryProperties, 1);
        for (String prop : entryProperties)
        {
          List<String> rules = new ArrayList<String>();
          // For example, entry_properties might list title and author, and loadList might return
          // true for the author key. Then author maps to its rules, while title becomes standard.
          if(SimpleProperties.loadList(map, prop, rules, 1))
          {
            special.put(prop,rules);
          }
          else
          {
            standard.add(prop);
          }
        }
      }
      catch(IOException ioe)
      {
        // Allow initialization of system if we can't find potentially non-existent file.
        ioe.printStackTrace(Debug.err);
      }
      finally
      {
        // Runs on every path, including after a failed read, so the file stream is closed either
        // way.
        IOUtil.close(in);
      }
    }
  }

  //----------------------------------------------------------------------------------------
  /**
   * Return true if the given property is explicitly configured as a standard property to include in the feed XML.
   * @param name name of property to check.
   */
  public boolean includeStandardProperty(String name)
  {
    // Names found only in special return false here, as does every name when the file was absent.
    return standard.contains(name);
  }
  
  //----------------------------------------------------------------------------------------
  /**
   * Return a safe copy of the special properties data, mapping names to rules.
   */
  public final Map<String,List<String>> getSpecialProperties()
  {
    final Map<String,List<String>> ret = new HashMap<String,List<String>>();
    for (Map.Entry<String,List<String>> entry : special.entrySet())
    {
      // Each rule list is copied into a new ArrayList, so callers can change the returned map or
      // its lists without touching the stored rules.
      ret.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
    }
    return ret;
  }
}
