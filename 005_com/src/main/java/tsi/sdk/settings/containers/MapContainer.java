/*
 * Provides a settings container whose property store wraps an in-memory string map. init builds
 * the store from the map held at that moment. Subclasses can read the map or store, or replace
 * either one. Replacing the map with setMap after init does not rebuild the store.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.settings.SettingContainer;

import java.util.HashMap;
import java.util.Map;

public abstract class MapContainer extends SettingContainer {
	
	/**
	 * Stays null until init runs, so getPropertyStore returns null before then.
	 */
	private PropStore store;
	private Map<String,String> map = new HashMap<>();

	public MapContainer() {
		super();
	}

	@Override
	public void init(Context context, GetProperty config, String name) {
		super.init(context,config,name);
		this.store=new MapPropertyStore( "MapContainer", this.map );
	}

	@Override
	public PropStore getPropertyStore() throws AuthenticationException {
		return this.store;
	}

	protected final PropStore getStore() {
		return store;
	}

	protected final Map<String,String> getMap() {
		return map;
	}

	protected final void setMap(Map<String,String> map) {
		this.map = map;
	}

	protected final void setStore(PropStore store) {
		this.store = store;
	}

}
