/*
 * Renders one field of the current entry inside a child scope created for this tag. eval first
 * requires an entry in scope. It then asks getRenderingStrategy to pick the field, from a name
 * attribute, a renderer in scope, or a field in scope. It switches to the child scope, and the
 * chosen strategy copies the leftover attributes into that scope as variables before rendering.
 * When the entry or the strategy is missing, a warning is logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EntryFieldContent extends Tag
{
    /**
     * Template for rendering: render sets every stored variable on the given scope, then delegates
     * to renderImpl, so the field rendering can read those variables.
     */
    private static abstract class RenderingStrategy
    {
        private final Map<String, String> variables;

        RenderingStrategy(Map<String, String> variables)
        {
            this.variables = variables;
        }

        public final void render(Scope scope, PrintWriter out, Entry entry) throws IOException
        {
            for (Map.Entry<String, String> variable : variables.entrySet())
            {
                scope.setVariable(variable.getKey(), variable.getValue());
            }

            renderImpl(scope, out, entry);
        }

        abstract void renderImpl(Scope scope, PrintWriter out, Entry entry) throws IOException;
    }

    /**
     * Renders the field by name, whether the name came from an attribute or from the EntryField in
     * scope.
     */
    private static final class FieldNameRenderingStrategy extends RenderingStrategy
    {
        private final String fieldName;

        private FieldNameRenderingStrategy(Map<String, String> variables, String fieldName)
        {
            super(variables);
            this.fieldName = fieldName;
        }

        @Override
        final void renderImpl(Scope scope, PrintWriter out, Entry entry) throws IOException
        {
            entry.renderField(fieldName, out);
        }
    }

    /**
     * Renders through the EntryFieldRenderer found in scope.
     */
    private static final class EntryFieldRendererRenderingStrategy extends RenderingStrategy
    {
        private final EntryFieldRenderer renderer;

        private EntryFieldRendererRenderingStrategy(Map<String, String> variables, EntryFieldRenderer renderer)
        {
            super(variables);
            this.renderer = renderer;
        }

        @Override
        final void renderImpl(Scope scope, PrintWriter out, Entry entry) throws IOException
        {
            entry.renderField(renderer, out);
        }
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        final Entry entry = scope.getCurrentEntry();

        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return;
        }

        // The strategy is built against the outer scope, so attribute values are evaluated there
        // and not in the child scope.
        final RenderingStrategy strategy = getRenderingStrategy(scope);

        if (strategy == null)
        {
            logMissingObjectWarning(
                scope,
                new MissingObjectException(
                    "No EntryFieldName could be identified (no EntryFieldRenderer in scope, no name attribute was " +
                    "specified, and not EntryField was in scope)."
                )
            );
            return;
        }

        // The variables are set on this child scope, not on the caller's scope.
        final Scope tagScope = scope.create(this);

        // The Resource returned by changeCurrentScope is closed when rendering ends, including
        // when render throws.
        try (Resource scopeChange = changeCurrentScope(tagScope))
        {
            strategy.render(tagScope, out, entry);
        }
    }

    /**
     * Picks the field from the first name attribute, the renderer in scope or the field in scope;
     * all other attributes become scope variables.
     */
    private final RenderingStrategy getRenderingStrategy(Scope scope)
    {
        String fieldName = null;
        final Map<String, String> variables = new LinkedHashMap<>();

        for (Attribute attribute : getAttributes())
        {
            final String name = attribute.getName();
            final String value = attribute.eval(scope);

            // Only the first name attribute selects the field; for attributes name=a and name=b,
            // the field is a and the variables map gets name=b.
            if (fieldName == null && "name".equals(name))
            {
                fieldName = value;
            }
            else
            {
                variables.put(name, value);
            }
        }

        // A name attribute takes precedence over any renderer or field already in scope.
        if (fieldName != null)
        {
            return new FieldNameRenderingStrategy(variables, fieldName);
        }

        final EntryFieldRenderer renderer = scope.getCurrent(EntryFieldRenderer.class);

        if (renderer != null)
        {
            return new EntryFieldRendererRenderingStrategy(variables, renderer);
        }

        final EntryField field = scope.getCurrent(EntryField.class);

        // A field in scope is the last fallback and is rendered by its name.
        if (field != null)
        {
            return new FieldNameRenderingStrategy(variables, field.getName());
        }

        // A null return makes eval log a missing-object warning and write nothing.
        return null;
    }
}
