/*
 * Builds, from one Configuration, the means of producing a view and its title provider, then
 * passes both to a subclass's createViewAssembly as functions of the ViewAssembly being built. The
 * constructor inspects the config once. If it has a "tractionview" property, the named
 * TractionView class and its ViewAssembly constructor are loaded. Otherwise the "sdl" property
 * names a template that is compiled on each view creation. Either way, "titleprovider" picks a
 * TitleProvider class, with StandardTitles passed as the default. The resulting strategy lives in
 * one final field, which the creation methods and the string methods all read.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.StandardTitles;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.lang.reflect.Constructor;
import java.util.Objects;
import java.util.function.Function;

import tsi.sdk.Context_;
import tsi.sdk.sdl.SdlView;
import tsi.sdk.view.AbstractViewAssembly;

/**
 * This represents the general view configuration. There are two variants of the view definition.
 *
 * <ul>
 *   <li>Instantiate a com.bralatix.sdk.view.TractionView instance.
 *   <li>Fill in an SDL template with values.
 * </ul>
 *
 */
public abstract class ViewConfig extends AbstractViewConfig {
	/**
	 * Strategy fixed per config; each create method takes the assembly under construction, so
	 * every view and title provider is built against that specific assembly.
	 */
	private interface BasicViewGenerationElements {
		TractionView createTractionView(ViewAssembly viewassembly);
		TitleProvider createTitles(ViewAssembly viewassembly);
		String mainViewGeneratorToString();
	}

	/**
	 * Creates the configured TractionView instances through their ViewAssembly constructor.
	 */
	private final class TractionViewCreator extends ViewObjectCreator<TractionView> {
		private TractionViewCreator(Constructor<? extends TractionView> ctor) {
			super(ctor);
		}
		/**
		 * Invokes the stored constructor with the assembly, so each call yields a new view; the
		 * enclosing ViewConfig's configuration is passed along to ObjectLoadingUtil.
		 */
		public final TractionView create(ViewAssembly viewassembly) {
			return ObjectLoadingUtil.create(getConfiguration(), this.constructor, viewassembly);
		}
	}

	/**
	 * Same mechanism as TractionViewCreator but generic over the produced type; here it builds the
	 * title provider.
	 */
	final class ComponentObjectCreator<C> extends ViewObjectCreator<C> {
		ComponentObjectCreator(Constructor<? extends C> ctor) {
			super(ctor);
		}

		public final C create(ViewAssembly viewassembly) {
			return ObjectLoadingUtil.create(getConfiguration(), this.constructor, viewassembly);
		}
	}

	/**
	 * Holds the main generator (a TractionViewCreator or an SDL template spec string) together
	 * with the title provider creator; equals and hashCode use both fields.
	 */
	private abstract class AbstractBasicViewGenerationElements<T> implements BasicViewGenerationElements {
		protected final T main;
		private final ComponentObjectCreator<? extends TitleProvider> titlesCreator;

		@SuppressWarnings("synthetic-access")
		public AbstractBasicViewGenerationElements(T maintemplate,  ComponentObjectCreator<? extends TitleProvider> titles_creator) {
			this.main = maintemplate;
			this.titlesCreator = titles_creator;
		}

		@Override
		public final String toString() {
			StringBuilder ret = new StringBuilder();
			// Produces text such as "sdl=<spec>,titleprovider=<creator>", with the key taken from
			// the subclass's mainPropertyName.
			ret.append(mainPropertyName()).append('=').append(mainViewGeneratorToString());
			ret.append(',');
			ret.append("titleprovider");
			ret.append('=');
			ret.append(this.titlesCreator);
			return ret.toString();
		}

		@SuppressWarnings("boxing")
		@Override
		public final boolean equals(Object o) {
			if( o instanceof AbstractBasicViewGenerationElements<?> ) {
				AbstractBasicViewGenerationElements<?> that = (AbstractBasicViewGenerationElements<?>)o;
				return Objects.equals(this.main, that.main) && Objects.equals(this.titlesCreator, that.titlesCreator);
			}
			return false;
		}

		@SuppressWarnings("boxing")
		@Override
		public final int hashCode() {
			return Objects.hash(this.main, this.titlesCreator);
		}

		@Override
		public final TitleProvider createTitles(ViewAssembly viewassembly) { return this.titlesCreator.create(viewassembly); }
		@Override
		public final String mainViewGeneratorToString() { return ObjectsUtil.safeToString(this.main, "[view generator]"); }

		protected abstract String mainPropertyName();
	}

	private final class BasicViewGenerationElementsForTractionView extends AbstractBasicViewGenerationElements<TractionViewCreator> {
		private BasicViewGenerationElementsForTractionView(TractionViewCreator viewcreator, ComponentObjectCreator<? extends TitleProvider> titles_creator) {
			super(viewcreator, titles_creator);
		}

		@Override
		protected final String mainPropertyName() { return "tractionview"; }

		@Override
		public final TractionView createTractionView(ViewAssembly viewassembly) { return this.main.create(viewassembly); }
	}

	private final class BasicViewGenerationElementsForSdl extends AbstractBasicViewGenerationElements<String> {
		private BasicViewGenerationElementsForSdl(String sdltemplatespec, ComponentObjectCreator<? extends TitleProvider> titles_creator) {
			super(sdltemplatespec, titles_creator);
		}

		@Override
		protected final String mainPropertyName() { return "sdl"; }

		@Override
		public final TractionView createTractionView(ViewAssembly viewassembly) {
			// The template is resolved through the assembly's context on every call, not cached at
			// config load, so its lookup follows whichever context the assembly carries.
			CompiledTemplate template = viewassembly.getContext().getSdlFactory().getCompiledTemplate(this.main);
			// A null template means the spec did not resolve; it is reported as a configuration
			// error that names this config and the spec.
			if( template == null ) {
				throw new ConfigurationException(getConfiguration() + ": The SDL template " + this.main + " does not appear to be valid.");
			}
			return new SdlView(viewassembly, template);
		}
	}

	// Data
	private final BasicViewGenerationElements basicElements;

	/**
	 * @param config the view configuration.
	 */
	protected ViewConfig(Configuration config) {
		super(config);
		// The choice between tractionview and sdl is made here once; a config with neither
		// property throws from this constructor.
		this.basicElements = getBasicViewGenerationElements(config);
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder(super.toString());
		ret.append(":{basic=");
		ret.append(this.basicElements);
		ret.append(' ');
		ret.append(" config=");
		ret.append(getConfiguration());
		ret.append("}");
		return ret.toString();
	}

	/**
	 * Yields, for example, "Display Name:name (spec)", using the same generator text as
	 * mainViewGeneratorToString.
	 */
	public final String simpleToString() {
		StringBuilder ret = new StringBuilder();
		ret.append(getDisplayName());
		ret.append(':');
		ret.append(getName());
		ret.append(" (");
		ret.append(mainViewGeneratorToString());
		ret.append(')');
		return ret.toString();
	}

	/**
	 * This returns the string representation of the view generator(s).
	 */
	public final String mainViewGeneratorToString() { return this.basicElements.mainViewGeneratorToString(); }

	/**
	 * @see AbstractViewConfig#createViewAssembly(Context_, Skin)
	 */
	@Override
	public final AbstractViewAssembly<?> createViewAssembly(Context_ ctx, Skin skin) {
		// The view function goes through createTractionView rather than straight to basicElements,
		// so a subclass overriding that method changes what the assembly builds; titles are bound
		// directly.
		return createViewAssembly(ctx, skin, this::createTractionView, this.basicElements::createTitles);
	}

	/**
	 * Delegates to the basic view generation elements.
	 */
	protected TractionView createTractionView(ViewAssembly viewassembly) { return this.basicElements.createTractionView(viewassembly); }

	/**
	 * @return the view assembly. This must not be NULL.
	 */
	protected abstract AbstractViewAssembly<?> createViewAssembly(Context_ ctx, Skin skin, Function<ViewAssembly, TractionView> view_creator, Function<ViewAssembly, TitleProvider> titles_creator);

	// ========================================================
	//    Helpers
	// ========================================================

	private final BasicViewGenerationElements getBasicViewGenerationElements(Configuration config) {
		// tractionview takes precedence: when both properties exist, sdl is never read.
		if( config.hasProperty("tractionview") ) {
			return getBasicViewGenerationElementsForTractionView(config);
		}
		return getBasicViewGenerationElementsForSdl(config);
	}

	private final BasicViewGenerationElements getBasicViewGenerationElementsForSdl(Configuration config) {
	    String sdltemplatespec = SimpleProperties.loadString(config, "sdl");
	    // A null result is treated as the property being absent, which is only reachable after
	    // tractionview was also found missing.
	    if( sdltemplatespec == null ) {
	    	throw new ConfigurationException("Neither the tractionview property nor the sdl property are defined. At least one must be specified to indicate how to generate this view.");
	    }
		// The title provider is resolved the same way in both branches, always with StandardTitles
		// as the default class.
		return new BasicViewGenerationElementsForSdl(sdltemplatespec, getComponentObjectCreator(config, TitleProvider.class, StandardTitles.class, "titleprovider"));
	}

	private final BasicViewGenerationElements getBasicViewGenerationElementsForTractionView(Configuration config) {
		return new BasicViewGenerationElementsForTractionView(getTractionViewCreator(config), getComponentObjectCreator(config, TitleProvider.class, StandardTitles.class, "titleprovider"));
	}

	@SuppressWarnings({ "unchecked" })
	final TractionViewCreator getTractionViewCreator(Configuration config) {
		// No default class is given because this path runs only after hasProperty confirmed
		// tractionview is set.
		Class<? extends TractionView> clazz = ObjectLoadingUtil.loadClass(config, TractionView.class, null, "tractionview");
		// The class must declare a constructor taking exactly one ViewAssembly, since that is the
		// only signature looked up and the one create later invokes.
		return new TractionViewCreator(ObjectLoadingUtil.getConstructor(config, clazz, new Class[]{ViewAssembly.class}));
	}

	@SuppressWarnings({ "unchecked" })
	final <T> ComponentObjectCreator<T> getComponentObjectCreator(Configuration config, Class<T> superclazz, Class<? extends T> defaultclazz, String propname) {
		Class<? extends T> clazz = ObjectLoadingUtil.loadClass(config, superclazz, defaultclazz, propname);
		return new ComponentObjectCreator<T>(ObjectLoadingUtil.getConstructor(config, clazz, new Class[]{ViewAssembly.class}));
	}
}
