/*
 * Builds the skin list that the ConfigSkins base iterates. It picks the skin or digest factory
 * from the type attribute and starts from that factory's full or selectable set. It then adds
 * valid included names, removes valid excluded names, and sorts the result. Attributes are read
 * again on every call, so the result always follows the current scope.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.props.tag.ConfigSkins;
import com.bralatix.sdk.skin.Skin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import tsi.config.AbstractSkinFactory;
import tsi.config.ConfigurationManager;

/**
 * Iterates over the configured skins (all or selectable), with the skins
 * named in "include" added and those named in "exclude" removed, sorted.
 */
public final class ConfigSkins_ extends ConfigSkins
  {

  public ConfigSkins_(Configuration config) {
    super(config);
  }
  public static final String ATTR_INCLUDE = "include";
  public static final String ATTR_EXCLUDE = "exclude";
  public static final String ATTR_TYPE = "type";

  public static final String SET_SELECTED = "selected"; 
  public static final String SET_ALL = "all"; 

  public static final String TYPE_SKIN = "skin";
  public static final String TYPE_DIGEST = "digest";


  /**
   * Only a type of "digest" selects the digest factory; any other value, or a missing type
   * attribute, gives the skin factory.
   */
  protected final AbstractSkinFactory getSkinFactory(Scope scope)
    {
    if (TYPE_DIGEST.equals(getAttributeValue(ATTR_TYPE, scope, null)))
      return ConfigurationManager.getDigestFactory();
    return ConfigurationManager.getSkinFactory();
    }


  /**
   * @see com.bralatix.sdk.props.tag.ConfigSkins#getIterator(com.bralatix.sdk.sdl.Scope)
   */
  public final Iterator<Skin> getIterator(Scope scope)
    {
    AbstractSkinFactory factory = getSkinFactory(scope);
    Skin[] skins = null;
    // Only "all" picks every skin; "selected", any other value, or a missing set attribute all
    // fall through to the selectable skins.
    String set = getAttributeValue("set", scope, null);
    if (SET_ALL.equals(set))
      skins = factory.getAllSkins();
    else
      skins = factory.getSelectableSkins();
    
    // The skins are copied into an ArrayList because the list from Arrays.asList has a fixed size
    // and would reject the add and remove calls below.
    ArrayList<Skin> list = new ArrayList<Skin>(Arrays.asList(skins));

    // Do Include
    ArrayList<String> includes = new ArrayList<String>();
    NativeTypeConversion.string2list(
        getAttributeValue(ATTR_INCLUDE, scope, null), includes);
    for (String name : includes)
      if (factory.isValidSkin(name))
        {
        Skin cur = factory.getSkin(name);
        // Skipping skins already present, judged by Skin equality, keeps includes from adding
        // duplicates.
        if (cur != null && !list.contains(cur))
          list.add(cur);
        }

    // Do Exclude
    ArrayList<String> excludes = new ArrayList<String>();
    NativeTypeConversion.string2list(
        getAttributeValue(ATTR_EXCLUDE, scope, null), excludes);
    // Excludes run after includes, so a name in both lists ends up removed; for example,
    // selectable A and B with include C and exclude A yields B then C.
    for (String name : excludes)
      if (factory.isValidSkin(name))
        {
        Skin cur = factory.getSkin(name);
        if (cur != null)
          list.remove(cur);
        }

    // Sorting uses the natural ordering of Skin.
    Collections.sort(list);
    return list.iterator();
    }
  
  /**
   * @see com.bralatix.sdk.props.tag.ConfigSkins#getDefaultSetAttribute(com.bralatix.sdk.sdl.Scope)
   */
  public final String getDefaultSetAttribute(Scope scope)
    {
    return "current.Skin";
    }

  }
