/*
 * Adapts a CompiledTemplate to the TemplateView type by forwarding each view operation to the
 * wrapped template unchanged. The forwarded operations are root and block lookup, evaluation to a
 * writer or a stream, dependency registration and import resolution.
 */
package tsi.sdk.sdl;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.TemplateView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

public class SdlView extends TemplateView {

    private final CompiledTemplate template;

    /**
     * The template is not checked for null; toString handles a null template, while the other
     * methods dereference it.
     */
    public SdlView(CompiledTemplate template) {
        this.template = template;
    }
    @Override
    public Tag getRoot(SdlFactory sdlfactory)
    {
        return template.getRoot(sdlfactory);
    }

    @Override
    public boolean isValid() {
        return template.isValid();
    }

    @Override
    public String getFatalError() {
        return template.getFatalError();
    }

    @Override
    public SdlFactory getSdlFactory() {
        return template.getSdlFactory();
    }

    @Override
    public CompiledTemplate getTemplate() {
        return template;
    }

    @Override
    public void eval(SdlFactory factory, Context context, PrintWriter out) throws IOException {
        template.eval(factory, context, out);
    }

    @Override
    public void eval(SdlFactory factory, Context context, TractionOutputStream out) throws IOException {
        template.eval(factory, context, out);
    }

    @Override
    public void registerDependencies(Set<CompiledTemplate> dependencies) {
        template.registerDependencies(dependencies);
    }

    @Override
    public Tag getRootBlock(SdlFactory factory) {
        return template.getRootBlock(factory);
    }

    @Override
    public boolean hasRootBlock(SdlFactory factory) {
        return template.hasRootBlock(factory);
    }

    @Override
    public Tag getBlock(SdlFactory factory, String name) {
        return template.getBlock(factory, name);
    }

    @Override
    public boolean hasBlock(SdlFactory factory, String name) {
        return template.hasBlock(factory, name);
    }

    @Override
    public String resolveImport(String importName) {
        return template.resolveImport(importName);
    }

    @Override
    public String toString() {
        // Appends the wrapped template's string form after a colon, as in view:template, or
        // returns the plain form when there is no template.
        String ret = super.toString();

        if (template == null) {
            return ret;
        }

        return ret + ":" + template;
    }

}
