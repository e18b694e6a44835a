package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Renderer;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * represents an entry decorator implemented using an SDL template.
 */
public class SDLEntryDecorator extends EntryDecorator {

    /**
     * renderer options for the entry decorator
     */
    private final Renderer.Options renderOptions = new Renderer.Options() {

        @Override
        public final String toString() {
            return SDLEntryDecorator.this.toString();
        }

        @Override
        public final boolean renderHtmlCommentOnError(Exception e) {
            // Delegates to the overridable hook so subclasses decide per exception whether an HTML
            // comment is written.
            return renderHtmlCommentOnDecorationError(e);
        }

        @Override
        public final int getMaximumRecursionDepthForSameType(Scope scope) {
            // Caps nesting of this decorator type within one scope at 5 levels.
            return 5;
        }

        @Override
        public final DebugWriter getDebugWriter() {
            return Debug.render;
        }

        @Override
        public final String getTypeName() {
            return "SDLEntryDecorator";
        }
    };

    /**
     * renderer instance
     */
    private final Renderer renderer;

    /**
     * SDL entry decorator template from the <code>sdl</code> property
     */
    private final String sdltemplate;

    /**
     * create an entry decorator
     * 
     * @param config entry decorator configuration
     */
    public SDLEntryDecorator(Configuration config) {
        super(config);

        this.sdltemplate = SimpleProperties.loadString(config, "sdl");
        if (StringUtils.isBlank(this.sdltemplate)) {
            // Construction fails at once on a missing or blank sdl property instead of at render
            // time.
            throw missingOrBlankRequiredPropertyException(config, "sdl");
        }

        // Created after the template check, so no renderer exists for an invalid configuration.
        this.renderer = Renderer.createInstance(this.renderOptions);
    }

    @Override
    public void decorate(Entry entry, PrintWriter out) throws IOException {

        // default implementation. sub classes can pick...
        defaultDecorate(entry, out);
    }

    /**
     * Returning false stops rendering; the default allows it.
     */
    public boolean modifyScope(Entry entry, Scope scope) {
        // do nothing by default; sub classes can override...
        return true;
    }

    /**
     * Subclasses may choose the template per entry and scope; the default ignores both.
     */
    protected String getTemplate(Entry entry, Scope scope) {
        return this.sdltemplate;
    }

    /**
     * default implementation to decorate. sub classes can use or not. this is provided in the case a sub class is only overriding `modifyScope()`
     * 
     * @param entry entry to decorate
     * @param out output writer
     * @throws IOException on output failure
     */
    protected final void defaultDecorate(Entry entry, PrintWriter out) throws IOException {
        // render within the context's current scope
        decorateUsingSdl(entry, entry.getContext().getCurrentScope(), out);
    }

    /**
     * decorate using SDL render
     * 
     * @param entry entry to decorate
     * @param scope scope to render in
     * @param out output writer
     * @throws IOException on output failure
     */
    protected final void decorateUsingSdl(Entry entry, Scope scope, PrintWriter out) throws IOException {
        this.renderer.render(new EntryTarget(entry, scope, out));
    }

    /**
     * called when an exception occurs while decorating; default implementation is <code>true</code>.
     * 
     * @param e exception that happened
     * 
     * @return true to render an HTML comment with the exception message during renders, or <code>false</code> to not.
     */
    protected boolean renderHtmlCommentOnDecorationError(Exception e) {
        return true;
    }

    /**
     * get the name of the scope variable used to count recursion depth for the render target.
     * 
     * @param entry entry being rendered
     * @param scope scope being rendered in
     * 
     * @return variable name, or <code>null</code> for none
     */
    protected String getRecursionDepthCountVariableName(Entry entry, Scope scope) {
        return null;
    }

    /**
     * set the current entry on the scope, then let {@link #modifyScope(Entry, Scope)} modify it further.
     * 
     * @param entry entry being rendered
     * @param scope target scope to modify
     * 
     * @return <code>true</code> for success, <code>false</code> to stop rendering.
     */
    private final boolean modifyScopeForRendering(Entry entry, Scope scope) {
        // The entry is set before the subclass hook runs, so overrides of modifyScope can rely on
        // it being current.
        scope.setCurrentEntry(entry);
        return modifyScope(entry, scope);
    }

    /*
     * renderer target implementation
     */

    /**
     * renderer target for a single entry
     */
    private final class EntryTarget implements Renderer.Target {

        private final Entry entry;

        private final Scope scope;

        private final PrintWriter out;

        private EntryTarget(Entry entry, Scope scope, PrintWriter out) {
            this.entry = entry;
            this.scope = scope;
            this.out = out;
        }

        @Override
        public final String toString() {
            return this.entry.toString();
        }

        @Override
        public final String getTemplateSpec() {
            return getTemplate(this.entry, this.scope);
        }

        @Override
        public final Scope getCurrentScope() {
            return this.scope;
        }

        @Override
        public final PrintWriter getWriter() {
            return this.out;
        }

        @Override
        public final String getDataId() {
            // The id includes the entry mode, so exact, current and other views of the same entry
            // get distinct data ids, for example an exact view gives the id followed by "-exact";
            // the other case ends in a bare "-".
            String mode;
            if (this.entry.isExact()) {
                mode = "exact";
            } else if (this.entry.isCurrent()) {
                mode = "current";
            } else {
                mode = "";
            }

            return this.entry.getTractionId().toString() + "-" + mode;
        }

        @Override
        public final boolean modifyScope(Scope scope) {
            return modifyScopeForRendering(this.entry, scope);
        }

        @Override
        public String getRecursionDepthCountVariableName() {
            // Null by default, which means no scope variable is used to count recursion depth.
            return SDLEntryDecorator.this.getRecursionDepthCountVariableName(this.entry, this.scope);
        }

        @Override
        public final int getMaximumRecursionDepthCount() {

            /*
             * only go 2 levels deep
             */
            return 2;
        }
    }
}
