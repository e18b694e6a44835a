/*
 * PropertyView edits an object through a PropertyEditor that subclasses supply. Every trigger
 * first parses the posted form into the editor. Apply or OK submit only when there are no errors,
 * then reload the object and build a fresh editor. Reset discards input by building a new editor.
 */
package tsi.sdk.view;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.props.PropertyEditor;

/**
 * A type of {@link AdminView} for displaying the contents of property editors.
 */
public abstract class PropertyView extends AdminView
{
	/**
	 * Validation results from the last parse; null until a trigger arrives.
	 */
	private PropEditingErrors errors = null;
	private PropertyEditor pe = null;
	
	@Override
    protected Set<StandardButtonType> getButtons()
	{
		return ImmutableSet.of(StandardButtonType.CLOSE, StandardButtonType.RESET, StandardButtonType.APPLY);
	}
	@Override
	protected void init(Context ctx)
	{
		super.init(ctx);
		pe = getPropertyEditor();
	}

	@Override
	protected void process(String trigger) throws IOException
	{
		// Parsing runs before the switch, so Reset and Cancel also feed the posted data to the
		// current editor.
		errors = pe.process(ctx().req.getDataParser());
		
		switch (trigger)
		{
		case "Apply":
		case "OK":
			// Submission requires a valid browser id; the check runs before any state changes.
			ctx().verifyBrowserIdX();
			
			isDirty = true;
			
			if (!errors.hasErrors())
			{
				// Changes are submitted into a new AdminRecord_ held only for this call.
				final AdminRecord_ rec = new AdminRecord_();
				pe.submit(rec);
				
				submitted = true;
				isDirty = false;

				// Reload must come before getPropertyEditor so the new editor reflects the
				// submitted values.
				reloadAfterSubmit(pe);
				pe = getPropertyEditor();
			}
			break;
		// A fresh editor drops the input just parsed, back to the stored values.
		case "Reset":
			pe = getPropertyEditor();
			isDirty = false;
			break;
		// Cancel only clears the dirty flag and keeps the current editor.
		case "Cancel":
			isDirty = false;
			break;
		}
	}
	@Override
	protected void displayBody(Scope scope, PrintWriter out) throws IOException
	{
		pe.display(scope, out);
	}

	/**
	 * Gets a property editor for the carried object.
	 */
	protected abstract PropertyEditor getPropertyEditor();
	
	/**
	 * Reloads the carried object to reflect recent changes.
	 */
	protected abstract void reloadAfterSubmit(PropertyEditor editor);
	
	@Override
	protected String getDefaultTitle()
	{
		return i18n.core("propview_default_title", "Edit Property");
	}
	@Override
	protected String getDefaultIconPath()
	{
		return "/images/details.gif";
	}
}
