/*
 * Presents a compiled SDL template as a view for a view assembly. Each override passes straight
 * through to the wrapped template: root and named blocks, includes, super blocks, imports,
 * validity, warnings, the fatal error and evaluation to a writer or stream. The only logic of its
 * own is the null check on construction and the template appended to the view's description.
 */
package tsi.sdk.sdl;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Include;
import com.bralatix.sdk.sdl.SDLException;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.TemplateView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;

/**
 * A view which is implemented as an sdl template.
 */
public final class SdlView extends TemplateView {

	// ---------------------------- ivars ------------------------------------------

	// the compiled template this view delegates to.
	private final CompiledTemplate template;

	// ---------------------------- init -------------------------------------------

	public SdlView(ViewAssembly assembly, CompiledTemplate template) {
		// The assembly goes to the TemplateView constructor before the template is checked, so a
		// null template is rejected only after that constructor has run.
		super(assembly);
		// Every override dereferences this field, so a null template would fail on the first call
		// rather than here.
		Objects.requireNonNull(template, "template");
		this.template = template;
	}

	// ---------------------------- public methods ---------------------------------

	@Override
	public final Tag getRoot() {
		return template.getRoot();
	}

	@Override
	public final boolean isValid() {
		return template.isValid();
	}

	@Override
	public final List<SDLException> getWarnings() {
		return template.getWarnings();
	}

	@Override
	public final String getFatalError() {
		return template.getFatalError();
	}

	@Override
	public final SdlFactory getSdlFactory() {
		return template.getSdlFactory();
	}

	@Override
	public final CompiledTemplate getTemplate() {
		return template;
	}

	@Override
	public final void eval(Context context, PrintWriter out) throws IOException {
		// Output comes entirely from the template, evaluated against the caller's context.
		template.eval(context, out);
	}

	@Override
	public final void eval(Context context, TractionOutputStream out) throws IOException {
		template.eval(context, out);
	}

	@Override
	public final boolean hasRootBlock() {
		return template.hasRootBlock();
	}

	@Override
	public final Tag getRootBlock() {
		return template.getRootBlock();
	}

	@Override
	public final Include getRootBlockInclude() {
		return template.getRootBlockInclude();
	}

	@Override
	public final boolean hasBlock(String name) {
		return template.hasBlock(name);
	}

	@Override
	public final Tag getBlock(String name) {
		return template.getBlock(name);
	}

	@Override
	public final Include getBlockInclude(String name) {
		return template.getBlockInclude(name);
	}

	@Override
	public final Tag getSuperBlock(String blockName) {
		return template.getSuperBlock(blockName);
	}

	@Override
	public final Include getSuperBlockInclude(String name) {
		return template.getSuperBlockInclude(name);
	}

	@Override
	public final String resolveImport(String importName) {
		return template.resolveImport(importName);
	}

	@Override
	public final String viewToString() {
		// Appends the template's own string form after a colon to the base description, for
		// example "<base>:<template>".
		return super.viewToString() + ":" + template;
	}

}
