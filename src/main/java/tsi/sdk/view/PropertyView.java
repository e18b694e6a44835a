/*
 * Edits settings through a PropertyEditor that subclasses build, created on first use and rebuilt
 * after Reset or a successful apply. Each request first parses the posted data into the editor,
 * then acts on the trigger; Apply and OK submit to a new AdminRecord_ only when parsing found no
 * errors, then let the subclass reload before the editor is rebuilt.
 */
package tsi.sdk.view;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.props.PropertyEditor;

/**
 * Property view with Close | Reset | Apply buttons.
 */
public abstract class PropertyView extends AdminView {

	/**
	 * The property editor, created on demand.
	 */
	private PropertyEditor propertyEditor = null;

	/**
	 * Prop-editing errors from the last processed request.
	 */
	private PropEditingErrors errors = null;

	public PropertyView(ViewAssembly assembly) {
		super(assembly);
	}
	
	@Override
	protected Set<StandardButtonType> getButtons() {
		return ImmutableSet.of(
				StandardButtonType.CLOSE,
				StandardButtonType.RESET,
				StandardButtonType.APPLY);
	}
	
		
	@Override
	protected void process(String trigger) throws IOException {
		PropertyEditor pe = propertyEditor();
		// Parsing runs for every trigger, Reset and Cancel included, so errors always reflect this
		// request.
		errors = pe.process(ctx().req.getDataParser());

		switch (trigger) {
		case "Reset":
			// re-construct property editor, clear dirty state
			initPropertyEditor();
			isDirty = false;
			break;

		case "Cancel":
			isDirty = false;
			break;

		case "Apply":
		case "OK":
			ctx().checkBrowserIdX();
			
		 	isDirty = true;

		 	// On errors the view stays dirty and keeps the current editor, so the form redisplays
		 	// what was entered.
		 	if (!errors.hasErrors()) {
		 		// apply change to an admin record
				AdminRecord_ rec = new AdminRecord_();
		 		pe.submit(rec);

		 		submitted = true;
		 		isDirty = false;

		 		// The subclass gets the editor that was just submitted, before the next line
		 		// replaces it.
		 		reloadAfterSubmit(pe);
		 		initPropertyEditor();
		 	}
			break;
		}
	}

	@Override
	protected void displayBody(Scope scope, PrintWriter out)
			throws IOException {
		propertyEditor().display(scope, out);
	}

	protected abstract PropertyEditor createPropertyEditor();

	protected abstract void reloadAfterSubmit(PropertyEditor pe);

	@Override
	protected String getDefaultTitle() {
		return i18n.core("propview_default_title", "Edit Property");
	}

	@Override
	protected String getDefaultIconPath() {
		return "/images/details.gif";
	}

	private final PropertyEditor propertyEditor() {
		if (propertyEditor == null) {
			initPropertyEditor();
		}
		return propertyEditor;
	}

	private final void initPropertyEditor() {
		this.propertyEditor = createPropertyEditor();
	}
}
