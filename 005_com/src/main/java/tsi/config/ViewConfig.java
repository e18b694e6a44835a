package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.StandardTitles;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplayCollection;

import java.io.PrintWriter;
import java.util.Objects;

import tsi.sdk.Context_;
import tsi.sdk.sdl.SdlView;
import tsi.sdk.view.AbstractViewAssembly;

/**
 * An object for generating views.
 */
public abstract class ViewConfig extends ConfiguredElement {
	private static final class BasicViewGenerationElements {
		public final Class<? extends TractionView> viewClass;
		public final String sdlTemplateSpec;
		public final Class<? extends TitleProvider> titlesClass;
	
		public BasicViewGenerationElements(Class<? extends TractionView> viewClass,
				String sdlTemplateSpec,
				Class<? extends TitleProvider> titlesClass) {
			this.viewClass = viewClass;
			this.sdlTemplateSpec = sdlTemplateSpec;
			this.titlesClass = titlesClass;
		}
		@Override
		public final String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append("BasicViewGenerationElements:");
			ret.append("tractionview");
			ret.append('=');
			if(viewClass==null) {
				ret.append("[none]");
			} else {
				ret.append(viewClass);
			}
			ret.append(',');
			ret.append("sdl");
			ret.append('=');
			if(sdlTemplateSpec==null) {
				ret.append("[none]");
			} else {
				ret.append(sdlTemplateSpec);
			}
			ret.append(',');
			ret.append("titleprovider");
			ret.append('=');
			if(titlesClass==null) {
				ret.append("[none]");
			} else {
				ret.append(titlesClass);
			}
			return ret.toString();
		}
	
		public final String mainViewGeneratorToString() {
			// Matches the rule that the sdl template wins over a view class when both are set. The
			// view class is only used when the spec is null, which getBasicViewGenerationElements
			// never allows together with a null class.
			return (sdlTemplateSpec!=null) ? sdlTemplateSpec : viewClass.getName();
		}
	
		@Override
		public final boolean equals(Object other) {
			if(other instanceof BasicViewGenerationElements) {
				BasicViewGenerationElements otherBasics = (BasicViewGenerationElements)other;
				return Objects.equals(viewClass, otherBasics.viewClass) &&
						Objects.equals(sdlTemplateSpec, otherBasics.sdlTemplateSpec) &&
						Objects.equals(titlesClass, otherBasics.titlesClass);
			} else {
				return false;
			}
		}
		@Override
		public final int hashCode() {
			return Objects.hash(viewClass,sdlTemplateSpec,titlesClass);
		}
	
		public final TractionView createTractionView(Context_ ctx) {
			// A template spec that compiles to nothing fails here at view creation, not at
			// configuration time.
			if(sdlTemplateSpec!=null) {
				CompiledTemplate template = ctx.getSdlFactory().createTemplate(sdlTemplateSpec);
				if(template==null) {
					throw new ConfigurationException("The template " + sdlTemplateSpec + " does not appear to be valid.");
				}
				return new SdlView(template);
			} else {
				return ConfigurationUtils.createInstance(viewClass);
			}
		}
	
		public final TitleProvider createTitles() throws ConfigurationException {
			return ConfigurationUtils.createInstance(titlesClass);
		}
	}

	protected static final ConfiguredElementLoadingService elementLoader() {
		return AbstractConfiguredElementFactory.defaultLoader();
	}

	private static final
	BasicViewGenerationElements getBasicViewGenerationElements(Configuration config) throws ConfigurationException {
		// A view is generated from either a tractionview or an sdl template
		// specifier; if both are given, the sdl template is used.
		Class<? extends TractionView> viewClass =
				elementLoader().loadValidatedInstanceClass(
						config,
						"tractionview",
						TractionView.class,
						null);
		// A tractionview property that is present but fails to load is an error, so a bad class
		// name never silently falls back to sdl.
		if(viewClass==null && config.hasProperty("tractionview")) {
			// tractionview was specified, but a class was not loaded.
			throw new ConfigurationException("Invalid tractionview property.");
		}
		String sdlTemplateSpec = SimpleProperties.loadString(config,"sdl");
		if(viewClass==null && sdlTemplateSpec==null) {
			throw new ConfigurationException("Neither the tractionview property " +
					"nor the sdl property are defined. At least one must be specified to indicate how to generate this view.");
		}
		// A missing titleprovider falls back to StandardTitles. Null still means the named class
		// could not be loaded.
		Class<? extends TitleProvider> titlesClass =
				elementLoader().loadRequiredValidatedInstanceClass(
						config,
						"titleprovider",
						TitleProvider.class,
						StandardTitles.class);
		if(titlesClass == null) {
			throw new ConfigurationException("Missing or invalid titleprovider.");
		}
		return new BasicViewGenerationElements(viewClass,sdlTemplateSpec,titlesClass);
	}

	/**
	 * Parses the configuration and throws the result away, so validation applies exactly the same
	 * rules as setConfiguration. Failures go to the errors stream rather than being thrown.
	 */
	private final boolean hasValidBasicViewGenerationElements(Configuration testConfig, PrintWriter errors) {
		try {
			BasicViewGenerationElements basics = getBasicViewGenerationElements(testConfig);
			Debug.config.println("Read the following from ", testConfig, ": ", basics);
			return true;
		} catch(ConfigurationException e) {
			errors.println("Failed to read basic view generation elements from "+testConfig+": "+e);
			return false;
		}
	}

	/**
	 * Null until setConfiguration has run; mainViewGeneratorToString and view creation would throw
	 * NullPointerException before that.
	 */
	private volatile BasicViewGenerationElements basicElements;

	protected ViewConfig() {
		// empty constructor to enable a protected scope.
	}
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder(super.toString());
		ret.append(":{basic=");
		ret.append(basicElements);
		ret.append(' ');
		
		ret.append(" config=");
		ret.append(getConfiguration());
		ret.append("}");
		return ret.toString();
	}

	/**
	 * @return a short description: display name, name and main view generator.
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

	public final String mainViewGeneratorToString() {
		return basicElements.mainViewGeneratorToString();
	}
	

	/**
	 * Validates the input Configuration before calling {@link #setConfiguration(Configuration)}.<br>
	 * Overriding this method to add more validation checks, is not recommended. Instead, implement
	 * a check in the {@code setConfiguration} method of a subsequent derived class.
	 * @param testConfig the configuration to test
	 * @param errors the stream to which validation errors and warnings are passed.
	 * @return true for valid configurations; false otherwise.
	 * 
	 * @see #setConfiguration(Configuration)
	 */
	@Override
	public boolean validateConfiguration(Configuration testConfig, PrintWriter errors) {
		// The base check covers only the view-generation elements.
		if( ! hasValidBasicViewGenerationElements(testConfig,errors) ) {
			return false;
		}
		return true;
	}

	
	
	/**
	 * Sets the current Configuration object for this ViewConfig.
	 * Descendant-implementations should make guarantees only about the type
	 * of the input Configuration (by throwing exception for Configuration objects of
	 * unsupported types).<br>
	 * Users of this object may assume that
	 * {@link #validateConfiguration(Configuration,PrintWriter)} has been called on the
	 * testConfig before this method is called.
	 * 
	 * @throws ConfigurationException if the input Configuration has properties that are invalid.
	 */
	@Override
	public void setConfiguration(Configuration config) {
		super.setConfiguration(config);

		// Runs after super.setConfiguration, so if parsing throws, the base configuration is
		// already replaced while basicElements keeps its previous value.
		basicElements = getBasicViewGenerationElements(config);
	}

	/**
	 * Generates the specified view and returns its ViewAssembly.
	 * 
	 * @param ctx the Context_ instance to use for generating the view.
	 * @param skin the skin
	 * @return the created ViewAssembly.
	 */
	public final AbstractViewAssembly<?> createViewAssembly(Context_ ctx, Skin skin) throws ConfigurationException {
		// A new view and a new title provider are created on every call.
		return createViewAssembly(
				skin,
				createTractionView(ctx),
				basicElements.createTitles());
	}

	public abstract ViewActionDisplayCollection getViewActionDisplayCollection(Context_ ctx);

	/**
	 * Creates the TractionView for this view configuration.
	 *
	 * @return the created TractionView.
	 */
	protected TractionView createTractionView(Context_ ctx) {
		return createInitTractionView(ctx);
	}

	protected final TractionView createInitTractionView(Context_ ctx) {
		return basicElements.createTractionView(ctx);
	}

	protected abstract AbstractViewAssembly<?> createViewAssembly(Skin skin,
			TractionView tractionView,
			TitleProvider titles);

}
