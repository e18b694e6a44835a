/*
 * Wraps a SettingContainer and drives the processing of submitted form data against its settings.
 * Settings, controls and collections are copied from the container on first use and indexed by
 * name, and editors are made per setting on demand and kept in a map. process loads the settings,
 * fetches the property store lazily (checking an optional permission and layering the setting
 * type's defaults), narrows the form to the store's namespace and hands each allowed setting's
 * editor its own sub-namespace. After processing, submit commits the store, notifyApplyChanges
 * runs each registered action once, and reset drops the store and pending actions so the next call
 * fetches the store again.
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

public class ContainerProcessor_ implements ContainerProcessor {
	/**
	 * The container configuration property, true by default, that indicates whether
	 * the user is sent to log in when not allowed to change settings.
	 */
	public static final String PROP_LOGIN = "login";
	/**
	 * The container configuration property naming a permission that must be owned in order to change settings.
	 */
	public static final String PROP_PERMISSION = "permission";
	
	/**
	 * Stays null until getSettings first runs; settingMap() and process rely on getSettings having
	 * filled this and settingMap together.
	 */
	private ImmutableList<Setting> settings = null;
	private ImmutableList<AdminControl> controls = null;
	private ImmutableList<AdminObjectCollection> collections = null;
	
	/**
	 * Filled by getEditor as editors are created; reset does not clear it, so an editor lives as
	 * long as this processor.
	 */
	private final Map<String, SettingEditor> editorMap = new HashMap<String, SettingEditor>();
	private final Map<String, Setting> settingMap = new HashMap<String, Setting>();
	private final Map<String, AdminControl> controlMap = new HashMap<String, AdminControl>();
	private final Map<String, AdminObjectCollection> collectionMap = new HashMap<String, AdminObjectCollection>();
	//actions registered to be run when changes are applied.
	private final List<Runnable> applyChangesActions = new LinkedList<>();
	
	/**
	 * Fetched lazily by getPropertyStore and cleared by reset; remains null while fetching fails,
	 * so the next call tries again.
	 */
	private PropStore propStore = null;
	
	private final SettingContainer container;
	
	public ContainerProcessor_(SettingContainer container) {
		this.container = container;
	}
	
	@Override public final String toString() {
		return "ContainerProcessor_[" + container + "]";
	}
	
	@Override public final void registerApplyChangesAction(Runnable action) {
		applyChangesActions.add(action);
	}

	@Override public SettingContainer getContainer() {
		return container;
	}

	@Override public String getName() {
		return container.getName();
	}

	@Override
	public final PropStore getPropertyStore() throws AuthenticationException {
		// A null result from getInitPropertyStore leaves the field null, so every later call
		// repeats the permission check and fetch until one succeeds.
		if (propStore == null)
			propStore = getInitPropertyStore();
		return propStore;
	}

	@Override public final List<? extends Setting> getSettings() {
		// The first call copies the container's settings and indexes them by name; later calls
		// reuse that list without asking the container again.
		if (settings == null) {
			settings = ImmutableList.copyOf(container.getSettings());
			for (Setting cur : settings)
				settingMap.put(cur.getName(), cur);
		}
		return ImmutableList.copyOf(settings);
	}
	
	@Override public final Setting getSetting(String name) {
		return settingMap().get(name);
	}

	@Override public final SettingEditor getEditor(String name) {
		// A name with no setting yields null, and that null is stored, but since get also returns
		// null for it the lookup is simply repeated on the next call.
		SettingEditor ret = editorMap.get(name);
		if (ret == null) {
			Setting setting = settingMap().get(name);
			if (setting != null)
				ret = setting.getEditor(container);
			editorMap.put(name, ret);
		}
		return ret;
	}
	
	@Override public final List<? extends AdminControl> getControls() {
		if (controls == null) {
			controls = ImmutableList.copyOf(container.getControls());
			for (AdminControl control : controls)
				controlMap.put(control.getName(), control);
		}
		return controls;
	}

	@Override public final AdminControl getControl(String name) {
		return controlMap().get(name);
	}
	
	@Override public final List<? extends AdminObjectCollection> getCollections() {
		if (collections == null) {
			collections = ImmutableList.copyOf(container.getCollections());
			for (AdminObjectCollection collection : collections)
				collectionMap.put(collection.getName(), collection);
		}
		return collections;
	}

	@Override public final AdminObjectCollection getCollection(String name) {
		return collectionMap().get(name);
	}

	/**
	 * Tells this ContainerProcessor to process the given form data.  The provided
	 * form data will be further be given to all Setting Editors to process.
	 * @param form The form data, not null
	 * @return False if a setting failed to process, true otherwise.
	 */
	public final boolean process(GetProperty form) {
		try {
			// Must run first because the private process iterates the settings field directly,
			// which is null until getSettings has loaded it.
			getSettings();
			PropStore propStore = getPropertyStore();
			// A null store means the permission check failed or the container supplied none; this
			// is reported as success so the caller sees no failed setting.
			if (propStore == null) {
				Debug.logWarning("No PropStore was provided for " + this);
				return true;
			}

			GetPutProperty store = propStore.toReadWrite();
			// Narrows the form to the store's fully qualified namespace, so a form key lines up
			// with the same key in the store.
			form = form.getNamespace(store.fullyQualify(null));
			
			return process(form, store);
		} catch (AuthenticationException e) {
			Debug.logInfo(Debug.setup, e, "Not allowed to retrieve the PropStore for " + this);
			return true;
		}
	}

	/**
	 * Gives the given form data to all allowed Setting Editors to process.
	 * @param form The form data, not null
	 * @param store The store to write the values to
	 * @return False if a setting failed to process, true otherwise.
	 */
	private final boolean process(GetProperty form, GetPutProperty store) {
		Debug.setup.println("Processing settings for ", this, " using store ", Objects.toString(store.getName(), "(unnamed)"));
		boolean containerSuccess = true;

		// Every setting is visited even after one fails, so all editors get to process their
		// input; the result is false if any editor returned false.
		for(Setting setting: settings) {
			String settingName = setting.getName();

			// Disallowed settings are skipped and do not affect the overall result.
			if(!setting.isAllowed(container)) {
				Debug.setup.println("Skipping processing of disallowed setting ", setting);
				continue;
			}

			SettingEditor editor = getEditor(settingName);
			// A setting without an editor is logged and skipped, and it also counts as success.
			if(editor == null) {
				Debug.logWarning("No SettingEditor identified for setting " + setting + " in " + container + ".");
				continue;
			}

			boolean settingSuccess = editor.process(form.getNamespace(settingName), store.getNamespace(settingName));
			Debug.setup.println("Process result for ", editor.getClass(), " for ", setting, ": ", settingSuccess ? "success" : "failure");
			if ((!settingSuccess) && containerSuccess)
				containerSuccess = false;
		}

		return containerSuccess;
	}
	
	/**
	 * Resets this ContainerProcessor to use the
	 * current PropStore for the container.
	 */
	public void reset() {
		// Only the store and pending actions are dropped; settings, controls, collections and
		// cached editors stay as they were.
		propStore = null;
		applyChangesActions.clear();
	}
	
	/**
	 * Tells the container to submit the changes
	 * to the current property store using the given rec.
	 */
	public void submit(AdminRecord rec) {
		// Nothing is committed when the store was never obtained, such as after a failed
		// permission check.
		if (propStore != null)
			propStore.commitChanges(rec);
	}

	public void notifyApplyChanges() {
		for (Iterator<Runnable> iter = applyChangesActions.iterator(); iter.hasNext();) {
			// Each action is removed after it runs, even if it threw, so no action runs twice; a
			// RuntimeException is logged and the remaining actions still run.
			try {
				iter.next().run();
			} catch (RuntimeException e) {
				Debug.logWarning(Debug.setup, e, "Unexpected error encountered while running post-processing action for " + container + " (" + container.getName() + ")");
			}
			iter.remove();
		}
		if (propStore != null)
			container.notifyApplyChanges(propStore.toReadOnly());
	}

	private final PropStore getInitPropertyStore() {
		try {
			// The configured permission is checked before the container's store is touched, so a
			// user lacking it never gets the store.
			checkAdditionalPermissionX();
			PropStore candidateStore = container.getPropertyStore();
			SettingType type = container.getSettingType();
			if (type != null) {
				GetProperty defaults = type.getDefaultValues();
				getSettings();
				// Layers the setting type's default values under the store so that unset
				// properties read as their defaults.
				candidateStore = candidateStore.withDefaults(defaults);
			}
			return candidateStore;
		} catch (AuthenticationException e) {
			// After the optional login redirect the caller gets null, which process treats as
			// nothing to do.
			onAuthenticationException(e);
			return null;
		}
	}
	
	private final void checkAdditionalPermissionX() throws AuthenticationException {
		String permission = SimpleProperties.loadString(container.getConfiguration(), PROP_PERMISSION, null);
		// With no permission property configured, only the container's own store access rules
		// apply.
		if (permission != null)
			container.getContext().getSecurityManager().checkPermissionX(Permission.getPermission(permission));
	}

	private final void onAuthenticationException(AuthenticationException e) {
		// The login redirect happens unless the login property is set to false; an IOException
		// from it is rethrown unchecked.
		if (SimpleProperties.loadBoolean(container.getConfiguration(), PROP_LOGIN, true)) {
			try {
				e.bail(container.getContext());
			} catch (IOException io) {
				throw new TractionRuntimeException(io);
			}
		}
	}

	private final Map<String, AdminObjectCollection> collectionMap() {
		if (collections == null) getCollections();
		return collectionMap;	
	}

	private final Map<String, Setting> settingMap() {
		if (settings == null) getSettings();
		return settingMap;	
	}
	
	private final Map<String, AdminControl> controlMap() {
		if (controls == null) getControls();
		return controlMap;		
	}
}
