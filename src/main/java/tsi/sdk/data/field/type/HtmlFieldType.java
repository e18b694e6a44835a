/*
 * Attaches a data provider to a form field that renders a named SDL template and returns the
 * result as the field's data. onFieldAdded reads the field's sdl property and refuses the field,
 * logging a warning and returning false, when that property is blank or the context's SDL factory
 * does not define the template. Only after both checks pass is an HtmlDataProvider attached. On
 * each getFieldData call the provider builds an evaluator, lets the form definition and then the
 * field adjust its scope, exposes the form properties as formValues, and wraps the evaluated text
 * in a one-element list.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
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
 * A FieldType whose field data is the output of an SDL template, named by the field's sdl property.
 */
public final class HtmlFieldType extends FieldType {
    public HtmlFieldType(final Configuration config) {
        super(config);
    }

    @Override
    public final boolean onFieldAdded(final Context context,
                                      final FormDefinition form,
                                      final Field field) {
        // Blank covers null, empty and whitespace-only values, so a missing sdl property stops the
        // field here before any template lookup is attempted.
        final String sdlTemplateSpec = SimpleProperties.loadString(field.getConfiguration(), "sdl");
        if (StringUtils.isBlank(sdlTemplateSpec)) {
            Debug.logWarning(this + " failed to identify an SDL template (sdl=) for the field " + field);
            return false;
        } else if (!context.getSdlFactory().isTemplateDefined(sdlTemplateSpec)) {
            Debug.logWarning(this + " the SDL template (sdl=) specified by the field " + field + " does not seem to be defined");
            return false;
        }

        // The template spec checked above is stored in the provider, so each later evaluation uses
        // it without reading the field configuration again.
        form.addDataProvider(field,
                             new HtmlDataProvider(context, form, field, sdlTemplateSpec));
        return true;
    }

    /**
     * A data provider that will evaluate a named SDL template then include the output as field data. The form
     * definition and the field may both modify the template's scope, and the form values are available to it as
     * "formValues".
     */
    private static final class HtmlDataProvider extends AbstractDataProvider {
        private final String sdlTemplateSpec;

        private HtmlDataProvider(final Context context,
                                 final FormDefinition form,
                                 final Field field,
                                 final String sdlTemplateSpec) {
            super(context, form, field);
            this.sdlTemplateSpec = sdlTemplateSpec;
        }

        @Override
        protected final ArrayList<ViewContent> getFieldData(final GetProperty formProperties) {
            final ViewData data = new ViewData();
            data.setOutput(getHtml(formProperties));
            final ArrayList<ViewContent> list = new ArrayList<>(1);
            list.add(data);
            return list;
        }

        private final String getHtml(final GetProperty formProperties) {
            // The evaluator is created outside the try so that the catch block can name it in the
            // log; an exception thrown while creating it is not caught here.
            final SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context, sdlTemplateSpec);
            try {
                final Scope scope = sdl.getScope();
                // The definition's modifyScope runs first and the field's runs second, and
                // formValues is assigned only after both have run.
                definition.modifyScope(scope);
                field.modifyScope(scope);
                scope.setVariable("formValues", formProperties);
                return sdl.eval();
            } catch (final RuntimeException e) {
                Debug.logError(e, "Failed to evaluate SDL " + sdl + " for HTML field " + field);
                return "";
            }
        }
    }
}
