package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * The HTML field type uses an SDL template to render HTML. This is generally used to integrate 
 * HTML components into a form like a button that says "click me" or a graph chart. The HTML field 
 * type has a syntax that requires an SDL template (using the standard <code>sdl</code> property) 
 * which is processed by the SDL engine and produces resulting HTML.
 */
public final class HtmlFieldType extends FieldType {

	/**
	 * The HTML Field Type uses an SDL template to render HTML. This is generally used to integrate 
	 * HTML components into a form like a button that says "click me" or a graph chart. The HTML 
	 * field type has a syntax that requires an SDL template (using the standard <code>sdl</code> 
	 * property) which is processed by the SDL engine and produces resulting HTML.
	 */
	@Override
	public final boolean onFieldAdded(final Context context, final FormDefinition form, final Field field) {
		// Returning false below means the field gets no data provider.
		final String sdlTemplateSpec = SimpleProperties.loadString(field.getConfiguration(), "sdl");
		if (StringUtils.isBlank(sdlTemplateSpec)) {
			Debug.logWarning(this + " failed to identify an SDL template (sdl=) for the field " + field);
			return false;
		} else {
			// Checking the template here catches a misnamed template when the form is defined
			// rather than on every render.
			if (!context.getSdlFactory().isTemplateDefined(sdlTemplateSpec)) {
				Debug.logWarning(this + " the SDL template (sdl=) specified by the field " + field + " " +
						"does not seem to be defined");
				return false;
			} else {
				form.addDataProvider(field, new HtmlDataProvider(context, form, field, sdlTemplateSpec));
				return true;
			}
		}
	}

	private static final class HtmlDataProvider extends AbstractDataProvider {

		private final String sdlTemplateSpec;
		
		private HtmlDataProvider(final Context context, final FormDefinition definition, final Field field, 
				final String sdlTemplateSpec) {
			super(context, definition, field);
			this.sdlTemplateSpec = sdlTemplateSpec;
		}
		
		@Override
		protected final ArrayList<ViewContent> getFieldData(final GetProperty formValues) {
			final ViewData viewData = new ViewData();
			viewData.setOutput(getHtml(formValues));
			final ArrayList<ViewContent> ret = new ArrayList<ViewContent>(1);
			ret.add(viewData);
			return ret;
		}
		
		private final String getHtml(final GetProperty formValues) {
			// A fresh evaluator per call keeps one render's scope variables out of the next.
			final SdlEvaluator sdlEvaluator = context.getSdlFactory().createSdlEvaluator(context, sdlTemplateSpec);
			try {
				final Scope scope = sdlEvaluator.getScope();
				// The form definition and then the field modify the scope before formValues is set
				// and the template runs.
				definition.modifyScope(scope);
				field.modifyScope(scope);
				scope.setVariable("formValues", formValues);
				return sdlEvaluator.eval();
			} catch (final RuntimeException e) {
				Debug.logError(e, "Failed to evaluate SDL " + sdlEvaluator + " for HTML field " + field);
				return "";
			}
		}
	}
	
}
