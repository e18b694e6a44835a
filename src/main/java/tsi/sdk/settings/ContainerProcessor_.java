/*
 * Wraps one SettingContainer and applies a submitted form to it. The container's settings,
 * controls and collections are loaded lazily into immutable lists with name-keyed maps, editors
 * are created once per setting name, and the property store is obtained lazily after an optional
 * extra permission check, layered over the setting type's defaults. The expected order is process
 * to read the form into the store, submit to commit pending store changes into an admin record,
 * then notifyApplyChanges to run registered actions and notify the container; reset drops the
 * store and pending actions so the next pass loads a fresh store.
 */
package tsi.sdk.settings;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**Basic implementation of {@link ContainerProcessor}. */
public class ContainerProcessor_ implements ContainerProcessor {
	
	/**
	 * Container configuration keys: the login flag (default true) decides whether an
	 * authentication failure bails through the context, and the permission names an extra
	 * permission checked before the store is loaded.
	 */
	public static final String PROP_LOGIN = "login";
	public static final String PROP_PERMISSION = "permission";
	/**
	 * Null means not yet loaded; each is filled on the first call to its getter or name-lookup
	 * helper.
	 */
	private ImmutableList<Setting> settings = null;
	private ImmutableList<AdminControl> controls = null;
	private ImmutableList<AdminObjectCollection> collections = null;
	/**
	 * Editors are created once per name and then reused, so any state an editor keeps lasts for
	 * the life of this processor.
	 */
	private final Map<String,SettingEditor> editorMap = new HashMap<>();
	private final Map<String,Setting> settingMap = new HashMap<>();
	private final Map<String,AdminControl> controlMap = new HashMap<>();
	private final Map<String,AdminObjectCollection> collectionMap = new HashMap<>();
	/**
	 * Actions run in registration order and are removed once run.
	 */
	private final List<Runnable> applyChangesActions = new LinkedList<>();
	private PropStore propStore = null;
	private final SettingContainer container;
	
	/**Instantiate wrapping a specific container.
	 * @param container the container to process. */
	public ContainerProcessor_ (SettingContainer container) {
		this.container = container;
	}

	@Override public final String toString() {
		return "ContainerProcessor_["+container+"]";
	}
	
	@Override
	public final void registerApplyChangesAction(Runnable action) {
		applyChangesActions.add(action);
	}
	
	@Override
	public SettingContainer getContainer () { return container; }
	
	@Override
	public String getName() {
		return container.getName();
	}
	
	@Override
	public final PropStore getPropertyStore() throws AuthenticationException {
		// A null result, as after an authentication failure with login bailing turned off, is not
		// kept, so the next call tries again.
		if (propStore == null) {
			propStore = getInitPropertyStore();
		}
		return propStore;
	}
	
	@Override
	public final List<? extends Setting> getSettings() {

		if (settings == null) {
			settings = ImmutableList.copyOf(container.getSettings());
			// strictly speaking only needed if getter is later called
			for (Setting cur : settings) {settingMap.put(cur.getName(), cur);}
		}
		
		return ImmutableList.copyOf(settings);
	}
	
	@Override
	public final Setting getSetting (String name) {
		return settingMap().get(name);
	}
	
	@Override
	public final SettingEditor getEditor (String name) {
		SettingEditor ret = editorMap.get(name);
		// A name with no matching setting yields a null editor.
		if (ret == null) {
			Setting setting = getSetting(name);
			if (setting != null) {
				ret = setting.getEditor(container);
			}
			editorMap.put(name, ret);
		}
		return ret;
	}
	
	@Override
	public final List<? extends AdminControl> getControls() {
		
		if (controls == null) {
			controls = ImmutableList.copyOf(container.getControls());
			// strictly speaking only needed if getter is later called
			for (AdminControl control: controls) {controlMap.put(control.getName(), control);}
		}
		
		return controls;
	}
	
	@Override
	public final AdminControl getControl (String name) {
		return controlMap().get(name);
	}
	
	@Override
	public final List<? extends AdminObjectCollection> getCollections() {
		
		if (collections == null) {
			collections = ImmutableList.copyOf(container.getCollections());
			// strictly speaking only needed if getter is later called
			for (AdminObjectCollection collection: collections) {
				collectionMap.put(collection.getName(), collection);
			}
		}
		
		return collections;
	}
	
	@Override
	public final AdminObjectCollection getCollection (String name) {
		return collectionMap().get(name);
	}
	
	public final boolean process(GetProperty form) {
		try {
			// The private process iterates the settings field directly, so it must be loaded first
			// or the loop would fail on null.
			getSettings();
			PropStore propStore = getPropertyStore();
			if (propStore == null) {
				Debug.logWarning("No PropStore was provided for "+this);
				return true; // treat the lack of store as a success
			}
			GetPutProperty store = propStore.toReadWrite();
			// The form is narrowed to the namespace matching the store's fully qualified name, so
			// form fields line up with the stored properties.
			GetProperty formNs = form.getNamespace(store.fullyQualify(null));
			return process(formNs, store);
		} catch (AuthenticationException e) {
			Debug.logInfo(Debug.setup, e, "Not allowed to retrieve the PropStore for "+this);
			return true; // allowing the process to proceed (though we won't save anything!)
		}
	}

	private final boolean process(GetProperty formNs, GetPutProperty store) {
		
		Debug.setup.println("Processing settings for ", this, " using store ", Objects.toString(store.getName(), "(unnamed)"));
		
		boolean containerSuccess = true; 
		
		for (Setting setting : settings) {
			
			String settingName = setting.getName();
			
			if (! setting.isAllowed(container)) {
				Debug.setup.println("Skipping processing of disallowed setting ", setting);
				continue;
			}
			
			SettingEditor editor = getEditor(settingName);
			
			if (editor == null) {
				Debug.logWarning("No SettingEditor identified for setting " + setting
						+ " in "+container+".");
				continue;
			}
			
			// Each editor sees only its own setting's namespace in both the form and the store.
			boolean settingSuccess = editor.process(formNs.getNamespace(settingName), store.getNamespace(settingName));
			
			Debug.setup.println("Process result for ", editor.getClass(), " for ", setting, ": ", settingSuccess? "success": "failure");
			
			// One failed setting makes the container result false, but the loop carries on so
			// every remaining setting is still processed.
			if (! settingSuccess && containerSuccess) {
				containerSuccess = false;
			}
		} // end for each setting
		
		return containerSuccess;
	}

	public void reset() {
		// Clearing the store forces getPropertyStore to load it again, discarding any uncommitted
		// changes held here.
		propStore = null;
		applyChangesActions.clear();
	}

	/**Make all pending changes to the {@link PropStore} for this 
	 * processor in the specified record. */
	public void submit(AdminRecord rec) {
		// Nothing is committed when the store was never obtained.
		if (propStore != null) {
			propStore.commitChanges(rec);
		}
	}

	public void notifyApplyChanges() {
		Iterator<Runnable> iter = applyChangesActions.iterator();
		while (iter.hasNext()) {
			try {
				// Only runtime exceptions are caught and logged, so one failing action does not
				// stop the rest.
				iter.next().run();
			} catch (RuntimeException e) {
				Debug.logWarning(Debug.setup, e, "Unexpected error encountered while running post-processing action for "
							+container+" ("+container.getName()+")");
			}
			// The action is removed whether or not it failed, so each registered action runs at
			// most once.
			iter.remove();
		}
		if (propStore != null) {
			// The container receives a read-only view of the store, so it cannot change values at
			// this stage.
			container.notifyApplyChanges (propStore.toReadOnly());
		}
	}
	
	private final PropStore getInitPropertyStore() {
		try {
			// The extra permission is checked before the store is touched; a failure skips
			// straight to the authentication handler.
			checkAdditionalPermissionX();
			PropStore candidateStore = container.getPropertyStore();
			SettingType type = container.getSettingType();
			if (type != null) {
				GetProperty defaults = type.getDefaultValues();
				getSettings(); 
				candidateStore = candidateStore.withDefaults(defaults);
			}
			return candidateStore;
		} catch (AuthenticationException e) {
			onAuthenticationException(e);
		}
		// Reached only when the authentication handler does not throw, for example when login
		// bailing is turned off.
		return null;
	}

	private final void checkAdditionalPermissionX() throws AuthenticationException {
		String permission = SimpleProperties.loadString(container.getConfiguration(), PROP_PERMISSION, null);
		if (permission != null) {
			container.getContext().getSecurityManager().checkPermissionX(Permission.getPermission(permission));
		}
	}

	private final void onAuthenticationException(AuthenticationException e) {
		if (SimpleProperties.loadBoolean(container.getConfiguration(), PROP_LOGIN, true)) {
			try {
				e.bail(container.getContext());
			} catch (IOException io) {
				// The checked IOException from bailing is rethrown unchecked, since the callers do
				// not declare it.
				throw new TractionRuntimeException(io);
			}
		}
	}
	
	/**
	 * These helpers make sure the list and its map are loaded before any lookup by name.
	 */
	private final Map<String,AdminObjectCollection> collectionMap () {
		if (collections == null) {
			getCollections();
		}
		return collectionMap;
	}
	
	private final Map<String,Setting> settingMap () {
		if (settings == null) {
			getSettings();
		}
		return settingMap;
	}
	
	private final Map<String,AdminControl> controlMap () {
		if (controls == null) {
			getControls();
		}
		return controlMap;
	}
	
}
