package tsi.sdk.sdl;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class PrimaryCompiledTemplate extends AbstractCompiledTemplate {

	/**
	 * Creates a primary compiled template for the given template name. If there are multiple source files
	 * configured for the given template name the primary compiled template will be the head of the chain of
	 * linked secondary compiled templates.
	 * 
	 * @param sdlFactory
	 *          The SDL factory.
	 * @param templateSpec
	 *          The template name to find (or create).
	 * @return A compiled template, the primary template of the chain of singly linked compiled templates. If
	 *         there is only one source file, this will be its source.
	 */
	public static final PrimaryCompiledTemplate createInstanceForTemplate(SdlFactory_ sdlFactory, String templateSpec) {
		Objects.requireNonNull(sdlFactory, "SDL factory");
		Objects.requireNonNull(templateSpec, "template spec");
		return createInstanceImpl(sdlFactory, templateSpec, SdlFileSource.findSourceFiles(templateSpec));
	}

	/**
	 * Creates a primary (and possibly secondary) compiled template for the given template name and sources.
	 * 
	 * @param sdlFactory
	 *          The SDL factory.
	 * @param templateSpec
	 *          The template's name, e.g. <code>core.traction.view.PageList</code>
	 * @param sources
	 *          The sources, in chain order. If empty, the default file source for the template is used.
	 * @return The primary compiled template. This will be the head of a chain of singly linked, secondary
	 *         templates.
	 */
	public static final PrimaryCompiledTemplate createInstance(SdlFactory_ sdlFactory, String templateSpec, List<? extends SdlSource> sources) {
		Objects.requireNonNull(sdlFactory, "SDL factory");
		Objects.requireNonNull(templateSpec, "template spec");
		Objects.requireNonNull(sources, "sources");
		return createInstanceImpl(sdlFactory, templateSpec, sources);
	}

	/**
	 * Creates a primary compiled template for the given SDL source.
	 * 
	 * @param sdlFactory
	 *          The SDL factory.
	 * @param source
	 *          The source for the template.
	 * @return The compiled primary template.
	 */
	public static final PrimaryCompiledTemplate createInstance(SdlFactory_ sdlFactory, SdlSource source) {
		Objects.requireNonNull(sdlFactory, "SDL factory");
		Objects.requireNonNull(source, "source");
		// The template name is taken from the source itself, so the chain always has exactly one
		// link.
		return createInstanceImpl(sdlFactory, source.getTemplateSpecification(), ImmutableList.of(source));
	}

	/**
	 * The source list is walked once in order: the first source becomes the primary and every
	 * later one a secondary linked behind the previous template, so list order is chain order.
	 */
	private static final PrimaryCompiledTemplate createInstanceImpl(SdlFactory_ sdlFactory, String templateSpec, List<? extends SdlSource> sources) {
		final Iterator<? extends SdlSource> iter = sources.iterator();
		// An empty list never yields a null or failure; the template falls back to the default
		// file source for its name.
		if (!iter.hasNext()) {
			return new PrimaryCompiledTemplate(sdlFactory, SdlFileSource.getDefaultFileSource(templateSpec));
		}

		final PrimaryCompiledTemplate primary = new PrimaryCompiledTemplate(sdlFactory, iter.next());
		if (iter.hasNext()) {
			AbstractCompiledTemplate last = primary;
			while (iter.hasNext()) {
				// Every secondary keeps a reference to the head of the chain, not to its
				// predecessor, so getPrimary on any link reaches this object.
				final OtherCompiledTemplate template = new OtherCompiledTemplate(sdlFactory, iter.next(), primary);
				// Linking the previous template before advancing keeps the chain singly linked.
				// With sources A, B and C the result is A then B then C.
				last.setParent(template);
				last = template;
			}
		}

		return primary;
	}

	private PrimaryCompiledTemplate(SdlFactory_ sdlFactory, SdlSource source) {
		super(sdlFactory, source);
	}

	@Override
	public final PrimaryCompiledTemplate getPrimary() {
		return this;
	}
}
