package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.Map;
import java.util.Objects;

/**
 * The Tag uses the "map" attribute to get the corresponding Map &lt;String,Object&gt; object variable from the Scope
 * for each entry in the map, the Scope variable will be set using the key and value
 */
public class ScopeImport extends BooleanScopeTag
{

  @Override
  public final boolean isTrue(Scope current)
  {
    final Map<?, ?> map = getMap(current);
    if (map == null)
      return false;
    try
    {
      // Keys become strings; a null key is passed on as null.
      map.forEach((k, v) -> current.setVariable(Objects.toString(k, null), v));
    }
    catch (ClassCastException e)
    {
      // Entries set before the failure stay on the scope, and the tag still returns true.
      Debug.logWarning(Debug.sdltemplate, e, "Did the map contain keys or values of the wrong types? " + map);
    }
    return true;
  }

  /**
   * @param current The current scope object for the tag.
   * @return the map of data to put into the current scope object.
   */
  protected Map<?, ?> getMap(Scope current)
  {
    final String mapVariableName = getAttributeValue("map", current);
    // Without a "map" attribute the tag is false and imports nothing.
    if (mapVariableName == null)
      return null;
    return current.getVariable(mapVariableName, Map.class);
  }
}
