package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * represents an entry field renderer that composes a value using an SDL template. Entry field object information is
 * available during rendering for the Entry Field value requested.
 */
public class SDLEntryFieldRenderer extends EntryFieldRenderer {

    /**
     * Property name format, with an object type name substituted, mapped to the SDL template used as the
     * object decorator (<code>*-link</code>) for that object type.
     * 
     * Format parameters:<br/>
     * <ol start="0">
     * <li>object type name to map decorator to.</li>
     * </ol>
     */
    protected static final String ENTRY_FIELD_RENDERER_PROP_NAME_SDL_X_DECORATOR_FUNCTION_FORMAT = "sdl_{0}_decorator";

    /**
     * SDL entry field renderer template
     */
    private final String sdltemplate;

    /**
     * create an entry field renderer
     * 
     * @param config entry field renderer configuration
     */
    public SDLEntryFieldRenderer(Configuration config) {
        super(config);

        this.sdltemplate = getRequiredNonBlankProperty(config, "sdl");
    }

    @Override
    public final void render(Entry entry, PrintWriter out) throws IOException {
        // A null entry only logs a warning and writes nothing.
        if (entry == null) {

            // nothing to render.
            Debug.logWarning("No Entry was supplied to render " + this);
        } else {

            // get the template based on the requesting entry and its configuration
            String mytemplate = getTemplate(entry);

            // get the context required by the SDL evaluator
            Context context = entry.getContext();

            try {
                SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, mytemplate);
                // An invalid evaluator is logged and skipped without writing any output.
                if (!eval.isValid()) {
                    // no valid template to evaluate
                    Debug.logWarning("Could not find template for " + getConfiguration().getName() + " entry field renderer.");
                } else {
                    // render only if the scope modification allows it
                    if (modifyScope(eval.getScope(), entry)) {
                        // Evaluation happens only when the scope hook returns true, so subclasses
                        // can veto a render.
                        eval.eval(out);
                    }
                }
            } catch (Exception e) {
                Debug.logWarning(Debug.render, e, "Unable to render entry field value for '" + getName() + "' renderer for " + entry + " using the SDL template " + mytemplate);
                // On failure the exception text is written as an HTML comment so the page still
                // renders; the message may include exception details.
                out.print("<!-- " + e + " -->");
            }
        }
    }

    public String getTemplate(Entry entry) {
        return this.sdltemplate;
    }

    /**
     * invoked when the Scope is configured for the current render; this method should modify the scope for the requesting entry and entry field.
     * 
     * <p>
     * Default implementation calls {@link EntryField#modifyScope(Scope, Entry)}, then {@link #modifyScope(Scope)}, then
     * configures the object decorator function using {@link #ENTRY_FIELD_RENDERER_PROP_NAME_SDL_X_DECORATOR_FUNCTION_FORMAT} and the entry field's object
     * type to map Scope's `*-link` value to the configured template.
     * </p>
     * 
     * @param scope scope to modify for rendering the given entry and entry field.
     * 
     * @param entry entry to render
     * 
     * @return <code>true</code> to render, or <code>false</code> to stop rendering.
     */
    protected boolean modifyScope(Scope scope, Entry entry) {
        EntryField entryField = getEntryField();
        // The renderer must be bound to an entry field; without one this fails fast with a
        // NullPointerException.
        Objects.requireNonNull(entryField, "EntryField");

        // configure for entry
        scope.setCurrentEntry(entry);

        // configure for entry field
        entryField.modifyScope(scope, entry);

        // allow sub-class to add more
        modifyScope(scope);

        // add default object decorator for entry field's object type
        String objectDecoratorFunctionSpec = getObjectDecoratorFunctionSpec(entryField);
        // The decorator is installed only when a spec is configured and the named template
        // actually exists; otherwise any existing *-link value is left unchanged.
        if (StringUtils.isNotBlank(objectDecoratorFunctionSpec)) {
            if (scope.getContext().getSdlFactory().isTemplateDefined(objectDecoratorFunctionSpec)) {
                scope.setVariable("*-link", scope.getContext().getSdlFactory().getTemplate(objectDecoratorFunctionSpec));
            }
        }

        return true;
    }

    /**
     * object decorator function spec name for the given <code>field</code> object type name.
     * 
     * @param field an Entry Field
     * 
     * @return function name for the Entry Field's object decorator to configure on the current scope, or <code>null</code> for none.
     */
    protected String getObjectDecoratorFunctionSpec(EntryField field) {
        String objectTypeName = field.getObjectTypeName();
        if (StringUtils.isNotBlank(objectTypeName)) {
            // For an object type named user, this reads the property sdl_user_decorator.
            String propName = MessageFormat.format(ENTRY_FIELD_RENDERER_PROP_NAME_SDL_X_DECORATOR_FUNCTION_FORMAT, objectTypeName);
            return getConfiguration().getProperty(propName);
        }
        return null;
    }
}
