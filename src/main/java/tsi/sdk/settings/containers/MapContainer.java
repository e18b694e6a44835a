/*
 * Keeps setting values in an in-memory string map that a MapPropertyStore wraps, and serves that
 * store as the container's property store. Subclasses can swap the map or the store through final
 * setters. The two setters change their fields independently, so a map set later is not seen
 * through the store built earlier.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.settings.SettingContainer;

import java.util.HashMap;
import java.util.Map;

public abstract class MapContainer extends SettingContainer {

  private Map<String, String> map = new HashMap<>();
  /**
   * Built over the initial map when the object is created; setStore is the only way to change
   * which store getPropertyStore returns.
   */
  private PropStore store = new MapPropertyStore(MapContainer.class.getSimpleName(), map);

  public MapContainer(Context context, Configuration config) {
    super(context, config);
  }

  @Override
  public PropStore getPropertyStore() throws AuthenticationException {
    return store;
  }

  protected final PropStore getStore() {
    return store;
  }

  protected final Map<String, String> getMap() {
    return map;
  }

  protected final void setMap(Map<String, String> map) {
    this.map = map;
  }

  protected final void setStore(PropStore store) {
    this.store = store;
  }

}
