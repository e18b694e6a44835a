/*
 * Collects the token renderers, entry decorators and entry field renderers for one named output
 * configuration, and derives its text format and performance meter from that configuration's name
 * and properties. setConfiguration must run first: it creates the ConfiguredTokenRenderer that
 * receives every non-standard name passed to setRenderer, and it loads the format and meter.
 * Renderers, decorators and field renderers are added while the set is open. complete() then fills
 * each missing standard renderer with a NullRenderer and seals the set, after which every mutator
 * throws IllegalStateException. Lookups fall back to defaults: an unknown decorator name resolves
 * to "_default", and an unknown field renderer name resolves to a wrapper around the "_default"
 * field renderer.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class TokenRendererSet extends ConfiguredElement {
	/**
	 * setRenderer and getRenderer route these standard names to dedicated fields; any other name
	 * goes to the configured renderer.
	 */
	public static final String STANDARD_TOKEN_RENDERER_NAME_LABEL = "label";
	public static final String STANDARD_TOKEN_RENDERER_NAME_ERROR = "error";
	public static final String STANDARD_TOKEN_RENDERER_NAME_MARKER = "marker";
	public static final String STANDARD_TOKEN_RENDERER_NAME_MARKUP = "markup";
	public static final String STANDARD_TOKEN_RENDERER_NAME_TEXT = "text";
	
	public static final String STANDARD_TOKEN_RENDERER_NAME_REFERENCE = "reference";
	public static final String STANDARD_TOKEN_RENDERER_NAME_VIEW = "view";
	public static final String STANDARD_TOKEN_RENDERER_NAME_URL = "url";
	public static final String STANDARD_TOKEN_RENDERER_NAME_LINK = "link";
	public static final String STANDARD_TOKEN_RENDERER_NAME_WIKILINK = "wikilink";
	public static final String STANDARD_TOKEN_RENDERER_NAME_IMAGE = "image";
	public static final String STANDARD_TOKEN_RENDERER_NAME_IMAGELINK = "imagelink";
	
	public static final String STANDARD_TOKEN_RENDERER_NAME_USER = "user";
	
	
	
	/**
	 * validateConfiguration requires this property to be non-empty.
	 */
	public static final String PROP_NAME_TOKEN_RENDERER_CONFIGURATION_DIRECTORY_PATHS = "tokens";

	/**
	 * When either property is absent, the directory-path getters fall back to the matching
	 * DEFAULT_ path below.
	 */
	public static final String PROP_NAME_ENTRY_DECORATOR_CONFIGURATION_DIRECTORY_PATHS = "decorators";
	public static final String PROP_NAME_ENTRY_FIELD_RENDERER_CONFIGURATION_DIRECTORY_PATHS = "fields";
	/**
	 * This key is the fallback in allDecorators, and DEFAULT_FIELD_RENDERER is the fallback key in
	 * allFieldRenderers and in the entry field factory.
	 */
	public static final String DEFAULT_DECORATOR = "_default";
	public static final String DEFAULT_FIELD_RENDERER = "_default";
	public static final String DEFAULT_ENTRY_DECORATOR_CONFIGURATION_DIRECTORY_PATH = "config/entry/decorators/html";
	public static final String DEFAULT_ENTRY_FIELD_RENDERER_CONFIGURATION_DIRECTORY_PATH = "config/entry/fields/html";	
	
	/**
	 * These text-only properties are read on each getter call. The insertion value falls back to
	 * the replacement value.
	 */
	private static final String PROP_NAME_TEXT_ONLY_LINE_BREAK_REPLACEMENT = "text_only_line_break_replacement";
	private static final String PROP_NAME_TEXT_ONLY_LINE_BREAK_INSERTION = "text_only_line_break_insertion";
	private static final String PROP_NAME_TEXT_ONLY_SINGLE_SPACE_REPLACEMENT = "text_only_single_space_replacement";
	private static final String PROP_NAME_TEXT_ONLY_TAB_REPLACEMENT = "text_only_tab_replacement";
	
	/**
	 * This property is consulted only when the renderer name does not force a format.
	 */
	private static final String PROP_NAME_TEXT_FORMAT = "text_format";
	
	public static final NullRenderer NO_OP = NullRenderer.createInstanceForName("_no_op");
	
	
	/**
	 * Stands in for an unknown field name. Its own configuration carries the requested name and a
	 * placeholder display name, while multiplicity, values and differences all come from the real
	 * "_default" field.
	 */
	private static final class DefaultEntryField extends EntryField {

		private final EntryField realDefaultEntryField;
		
		private DefaultEntryField(String requestedName, EntryField realDefaultEntryField) {
			this.realDefaultEntryField = realDefaultEntryField;
			// For example, requestedName "priority" gives a configuration named "priority" with
			// display_name "Unknown EntryField 'priority'".
			this.setConfiguration(ServerConfiguration.getInstance().createConfiguration(requestedName, Collections.singletonMap("display_name", "Unknown EntryField '" + requestedName + "'")));
		}

		@Override
		public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
			return false;
		}

		@Override
		public final boolean supportsMultipleValues() {
			return this.realDefaultEntryField.supportsMultipleValues();
		}

		@Override
		public final ValueSet<?> getValues(Entry entry) {
			return this.realDefaultEntryField.getValues(entry);
		}

		@Override
		protected ValueDifferences<?> getSupportedDifferences(Entry current, Entry previous) {
			return this.realDefaultEntryField.getSupportedDifferences(current, previous);
		}
		
	}
	
	
	/**
	 * Stands in for a field renderer name that is not registered. It reports the requested name
	 * but renders through the real "_default" renderer.
	 */
	private static class DefaultEntryFieldRenderer extends EntryFieldRenderer {
		private final EntryFieldRenderer realDefaultRenderer;

		private DefaultEntryFieldRenderer(String requestedName, EntryFieldRenderer realDefaultRenderer) {
			this.realDefaultRenderer = realDefaultRenderer;
			this.setConfiguration(ServerConfiguration.getInstance().createConfiguration(requestedName, Collections.singletonMap("display_name", "(Unknown EntryFieldRenderer '" + requestedName + "')")));
		}

		@Override
		public final EntryField getEntryField() {
			// When the base class has no field, a new DefaultEntryField for this renderer's name
			// is built on every call. The result is null if the factory has no "_default" field.
			final EntryField entryField = super.getEntryField();
			if (null != entryField) {
				return entryField;
			} else {
				return this.getDefaultEntryField(this.getName());
			}
		}

		@Override
		public final void render(Entry entry, PrintWriter out) throws IOException {
			this.realDefaultRenderer.render(entry, out);
		}

		@SuppressWarnings("unused")
		@Override
		protected final boolean validateConfigurationCustom(Configuration config, PrintWriter errorStream) {
			return false;
		}
		/**
		 * DEFAULT_FIELD_RENDERER doubles as the field name looked up in the server's entry field
		 * factory.
		 */
		private final EntryField getDefaultEntryField(String requestedName) {
			final EntryField realDefaultEntryField = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(DEFAULT_FIELD_RENDERER);
			if (null == realDefaultEntryField){
				return null;
			} else {
				return new DefaultEntryField(requestedName, realDefaultEntryField);
			}
		}
	}
	
	/**
	 * Resolves the format in order of precedence: a format forced by the name, then a valid
	 * text_format property, then a substring match on the name, else HTML. For example,
	 * "myhtmlview" gives HTML and "plaintext" gives TEXT_ONLY. "rtf" with text_format=TEXT_ONLY
	 * gives TEXT_ONLY. Because "html" is tested before "text", "htmltext" gives HTML. Every path
	 * returns a non-null format.
	 */
	private static final TextFormat loadTextFormat(final Configuration config) {
		// defaultString maps a null name to "", so the switch does not fail. "" then matches no
		// case and ends as HTML.
		final String rendererName = StringUtils.defaultString(config.getName());
		
		final TextFormat required = getRequiredTextFormat(rendererName);
		if (required != null) {
			return required;
		}
		
		// trimToNull makes a blank property count as absent.
		final String textFormatStr = StringUtils.trimToNull(SimpleProperties.loadString(config, PROP_NAME_TEXT_FORMAT));
		if (null != textFormatStr) {
			// An unrecognized value is only logged as a warning. Control then falls through to the
			// name-based default instead of failing configuration.
			final TextFormat configured = ObjectsUtil.enumFromString(TextFormat.class, textFormatStr, null);
			if (null != configured) {
				return configured;
			} else {
				Debug.logWarning(Debug.render, new ConfigurationException(new IllegalArgumentException(textFormatStr)), "The " + rendererName + " renderer specified an unrecognized " + PROP_NAME_TEXT_FORMAT + " property");
			}
		}

		if (rendererName.contains("html")) {
			return TextFormat.HTML;
		} else if (rendererName.contains("text")) {
			return TextFormat.TEXT_ONLY;
		} else {
			return TextFormat.HTML;
		}
	}

	/**
	 * Returns the format forced by a fixed renderer name, which overrides any text_format
	 * property. It returns null when the name does not fix a format, as with "rtf" or an unlisted
	 * name.
	 */
	private static final TextFormat getRequiredTextFormat(final String rendererName) {
		TextFormat format;
		switch (rendererName) {
			// edit is always HTML
			case "htmledit":
			case "textedit":
				format = TextFormat.HTML;
				break;

			case "gwtrpc": 
			case "simple":
			case "extsearch":
			case "digesthtml":
			case "emailarticles":
			case "html":
				format = TextFormat.HTML;
				break;
				
			case "fulltext":
			case "text":

				format = TextFormat.TEXT_ONLY;
				break;
				
			// not required at this level
			case "rtf":
			default:
				format = null;
		}
		return format;
	}	
	
	/**
	 * The edit renderers get no meter, so their timer is Timer.NO_OP. Other renderers take the
	 * meter matched by name, else the one for their format. For example, "digesthtml" has no name
	 * match and is HTML, so it gets the html meter. "rtf" set to TEXT_ONLY gets the text meter.
	 */
	private static final Meter loadConfiguredSdlTokenRendererMeter(final Configuration config, final TextFormat textFormat) {
		final String name = StringUtils.defaultString(config.getName());

		switch(name) {
			case "htmledit":
			case "textedit":
				// no meter for the edit renderers
				return null;
		}
		
		// choose the meter based on the name of the configuration first
		final Meter nameResult = getConfiguredSdlTokenRendererMeterByName(name);
		if (null != nameResult) {
			return nameResult;
		}
		
		// fall back to selecting the appropriate meter based on the format
		
		final Meter formatResult;
		// textFormat comes from loadTextFormat, which never returns null, so this switch never
		// sees null. The default label shares the TEXT_ONLY branch, so any other format value also
		// gets the text meter.
		switch (textFormat) {
			case HTML:
				formatResult = getConfiguredSdlTokenRendererMeterByName("html");
				break;
			default:
			case TEXT_ONLY:
				formatResult = getConfiguredSdlTokenRendererMeterByName("text");
				break;
		}

		return formatResult;
	}
	
	// Selects the SDL token renderer meter for the given renderer name, or null if there is none.
	private static final Meter getConfiguredSdlTokenRendererMeterByName(final String name) {
		switch (name) {
			case "text":
				return Meter.contentRenderConfiguredTokenSdlText;
				
			case "html":
			case "simple":
			case "gwtrpc":
				return Meter.contentRenderConfiguredTokenSdlHtml;

			case "fulltext":
				return Meter.contentRenderConfiguredTokenSdlFulltext;
				
			case "extsearch":
				return Meter.contentRenderConfiguredTokenSdlExtFulltext;
				
			default:
				return null;
		}
	}

	/**
	 * Set only by complete(); checkNotCompletedX rejects any further mutation once it is true.
	 * Fields are volatile so that values written during setup are visible to the threads that
	 * later render.
	 */
	private volatile boolean completed = false;
	private volatile TokenRenderer label;
	private volatile TokenRenderer error;
	private volatile TokenRenderer marker;
	private volatile TokenRenderer markup;
	private volatile TokenRenderer text;
	private volatile TokenRenderer reference;
	private volatile TokenRenderer view;
	private volatile TokenRenderer url;
	private volatile TokenRenderer link;
	private volatile TokenRenderer wikilink;
	private volatile TokenRenderer image;
	private volatile TokenRenderer imagelink;
	private volatile TokenRenderer user;	
	/**
	 * Created in setConfiguration, so setRenderer with a non-standard name and toString need
	 * setConfiguration to have run.
	 */
	private volatile ConfiguredTokenRenderer configured;
	
	/**
	 * Holds every renderer passed to setRenderer, standard or not, and is the source that getAll
	 * filters. The NullRenderers created by complete() are never put here.
	 */
	protected final Map<String, TokenRenderer> all = new ConcurrentHashMap<String, TokenRenderer>();
	protected final Map<String, EntryDecorator> allDecorators = new ConcurrentHashMap<String, EntryDecorator>();
	protected final Map<String, EntryFieldRenderer> allFieldRenderers = new ConcurrentHashMap<String, EntryFieldRenderer>();	

	private volatile TextFormat textFormat;
	private volatile Meter configuredSdlTokenRendererMeter;

	/**
	 * A later call with the same name replaces the earlier renderer, both in its slot and in all.
	 * Name and renderer must be non-null, because all is a ConcurrentHashMap, which rejects null
	 * keys and values.
	 */
	public void setRenderer(final String name, final TokenRenderer renderer) {
		this.checkNotCompletedX();
		
		switch (StringUtils.defaultString(name)) {
			case STANDARD_TOKEN_RENDERER_NAME_LABEL: this.label = renderer; break;
			case STANDARD_TOKEN_RENDERER_NAME_ERROR: this.error = renderer; break;
			case STANDARD_TOKEN_RENDERER_NAME_MARKER: this.marker = renderer; break;
			case STANDARD_TOKEN_RENDERER_NAME_MARKUP: this.markup = renderer; break;
			case STANDARD_TOKEN_RENDERER_NAME_TEXT: this.text = renderer; break;
			
			case STANDARD_TOKEN_RENDERER_NAME_REFERENCE: this.reference = renderer; break;			
			case STANDARD_TOKEN_RENDERER_NAME_VIEW: this.view = renderer; break;
			case STANDARD_TOKEN_RENDERER_NAME_URL: this.url = renderer; break;
			case STANDARD_TOKEN_RENDERER_NAME_LINK: this.link = renderer; break;
			case STANDARD_TOKEN_RENDERER_NAME_WIKILINK: this.wikilink = renderer; break;
			case STANDARD_TOKEN_RENDERER_NAME_IMAGE: this.image = renderer; break;
			case STANDARD_TOKEN_RENDERER_NAME_IMAGELINK: this.imagelink = renderer; break;			
			
			case STANDARD_TOKEN_RENDERER_NAME_USER: this.user = renderer; break;
			
			default: this.configured.add(name, renderer); break;
		}
		this.all.put(name, renderer);		
	}
	
	//
	// Access a renderer by name. (Null is returned if there is no renderer by that name.)
	//
	public TokenRenderer getRenderer(final String name) {
		// A standard slot stays null until it is set or until complete() fills it. Any other name,
		// including null, is passed as given to the configured renderer.
		switch (StringUtils.defaultString(name)) {
			case STANDARD_TOKEN_RENDERER_NAME_LABEL: return this.label;  
			case STANDARD_TOKEN_RENDERER_NAME_ERROR: return this.error;
			case STANDARD_TOKEN_RENDERER_NAME_MARKER: return this.marker;
			case STANDARD_TOKEN_RENDERER_NAME_MARKUP: return this.markup;
			case STANDARD_TOKEN_RENDERER_NAME_TEXT: return this.text;
			
			case STANDARD_TOKEN_RENDERER_NAME_REFERENCE: return this.reference;
			case STANDARD_TOKEN_RENDERER_NAME_VIEW: return this.view;			
			case STANDARD_TOKEN_RENDERER_NAME_URL: return this.url;
			case STANDARD_TOKEN_RENDERER_NAME_LINK: return this.link;
			case STANDARD_TOKEN_RENDERER_NAME_WIKILINK: return this.wikilink;
			case STANDARD_TOKEN_RENDERER_NAME_IMAGE: return this.image;
			case STANDARD_TOKEN_RENDERER_NAME_IMAGELINK: return this.imagelink;
			
			case STANDARD_TOKEN_RENDERER_NAME_USER: return this.user;
			
			default: return this.configured.get(name);
		}
	}
	
	/**
	 * completed is set last, so completeImpl can still call the mutators. A second call throws
	 * IllegalStateException.
	 */
	public final void complete() {
		this.checkNotCompletedX();
		this.ensureAllStandardRenderersSet();
		this.completeImpl();
		this.completed = true;
	}
	
	@Override
	public void setConfiguration(final Configuration config) {
		// Calling this again replaces configured with a fresh instance, which drops custom
		// renderers added earlier, although all still lists them.
		super.setConfiguration(config);
		
		this.configured = new ConfiguredTokenRenderer(this);
		this.textFormat = loadTextFormat(config);
		this.configuredSdlTokenRendererMeter = loadConfiguredSdlTokenRendererMeter(config, this.textFormat);
	}
	
	@Override
	public boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
		// The result depends only on whether the "tokens" property is non-empty.
		if (this.requireNonEmptyProperty(PROP_NAME_TOKEN_RENDERER_CONFIGURATION_DIRECTORY_PATHS, config, errorStream)) {
			return true;
		}
		
		return false;
	}

	public final List<TokenRenderer> getAll(final Class<?> tokenRendererType) {
		return getFilteredElementsByType(this.all, TokenRenderer.class, tokenRendererType);
	}
	public final List<EntryDecorator> getAllDecorators(final Class<?> decoratorType) {
		return getFilteredElementsByType(this.allDecorators, EntryDecorator.class, decoratorType);
	}	
	public final List<EntryFieldRenderer> getAllFieldRenderers(final Class<?> fieldRendererType) {
		return getFilteredElementsByType(this.allFieldRenderers, EntryFieldRenderer.class, fieldRendererType);
	}
	
	/** Returns true if the processing of token patterns using this set of token renderers is enabled, otherwise returns false. */
	public boolean useTokenPatterns() {
		// Read from the configuration on every call; the default is true.
		return SimpleProperties.loadBoolean(this.getConfiguration(), "use_token_patterns", true);
	}

	public void addDecorators(final Map<String, EntryDecorator> decorators) {
		this.checkNotCompletedX();
		this.allDecorators.putAll(decorators);
	}
	public void addFieldRenderers(final Map<String, EntryFieldRenderer> renderers) {
		this.checkNotCompletedX();
		this.allFieldRenderers.putAll(renderers);
	}
	/**
	 * An unknown name resolves to the "_default" decorator, or null if that is also missing. The
	 * name must be non-null for the ConcurrentHashMap lookup.
	 */
	public EntryDecorator getDecorator(final String name) {
		final EntryDecorator decorator = this.allDecorators.get(name);
		if (decorator == null) {
			return this.allDecorators.get(DEFAULT_DECORATOR);
		} else {
			return decorator;
		}
	}
	/**
	 * An unknown name gets a newly built wrapper from getDefaultEntryFieldRenderer on each call,
	 * never a cached instance.
	 */
	public EntryFieldRenderer getFieldRenderer(final String name) {
		final EntryFieldRenderer renderer = this.allFieldRenderers.get(name);
		if (renderer == null) {
			return this.getDefaultEntryFieldRenderer(name);
		} else {
			return renderer;
		}
	}
	/**
	 * For example, "status" with "_default" registered gives a renderer named "status" with
	 * display_name "(Unknown EntryFieldRenderer 'status')" that renders through "_default".
	 * Without "_default", the result is null.
	 */
	public EntryFieldRenderer getDefaultEntryFieldRenderer(final String requestedName) {
		final EntryFieldRenderer realDefaultRenderer = this.allFieldRenderers.get(DEFAULT_FIELD_RENDERER);
		if (null == realDefaultRenderer) {
			return null;
		} else {
			return new DefaultEntryFieldRenderer(requestedName, realDefaultRenderer);
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder ret = new StringBuilder();
		ret.append(super.toString());
		ret.append(":");
		ret.append(this.configured.toString());
		ret.append(this.allDecorators);
		ret.append(this.allFieldRenderers);
		return ret.toString();
	}

	public List<String> getTokenRendererConfigurationDirectoryPaths() {
		// Reads the token renderer directory list straight from the "tokens" property, with no
		// default.
		return SimpleProperties.loadList(this.getConfiguration(), PROP_NAME_TOKEN_RENDERER_CONFIGURATION_DIRECTORY_PATHS);
	}	
	public List<String> getEntryDecoratorConfigurationDirectoryPaths() {
		final List<String> ret = new ArrayList<String>();
		// The property is read as one string, defaulting to the HTML decorator directory, and
		// string2list splits it into ret.
		final String decoratorListStr = SimpleProperties.loadString(this.getConfiguration(), PROP_NAME_ENTRY_DECORATOR_CONFIGURATION_DIRECTORY_PATHS, DEFAULT_ENTRY_DECORATOR_CONFIGURATION_DIRECTORY_PATH);
		NativeTypeConversion.string2list(decoratorListStr, ret);
		return ret;
	}
	public List<String> getEntryFieldRendererConfigurationDirectoryPaths() {
		final List<String> ret = new ArrayList<String>();
		// Same pattern as the decorator paths, with the HTML field renderer directory as the
		// default.
		final String decoratorListStr = SimpleProperties.loadString(this.getConfiguration(), PROP_NAME_ENTRY_FIELD_RENDERER_CONFIGURATION_DIRECTORY_PATHS, DEFAULT_ENTRY_FIELD_RENDERER_CONFIGURATION_DIRECTORY_PATH);
		NativeTypeConversion.string2list(decoratorListStr, ret);
		return ret;		
	}
	
	public String getTextOnlyLineBreakReplacement() {
		return SimpleProperties.loadString(this.getConfiguration(), PROP_NAME_TEXT_ONLY_LINE_BREAK_REPLACEMENT);
	}

	public String getTextOnlyLineBreakInsertion() {
		// Setting only the replacement property configures both values.
		return SimpleProperties.loadString(this.getConfiguration(), PROP_NAME_TEXT_ONLY_LINE_BREAK_INSERTION, this.getTextOnlyLineBreakReplacement());
	}	
	
	public String getTextOnlySingleSpaceReplacement() {
		return SimpleProperties.loadString(this.getConfiguration(), PROP_NAME_TEXT_ONLY_SINGLE_SPACE_REPLACEMENT);
	}	
	public String getTextOnlyLineTabReplacement() {
		return SimpleProperties.loadString(this.getConfiguration(), PROP_NAME_TEXT_ONLY_TAB_REPLACEMENT);
	}
	
	public final TextFormat getTextFormat() {
		return this.textFormat;
	}
	
	public final Timer getConfiguredSdlTokenRendererTimer() {
		// Returns Timer.NO_OP for the edit renderers and for any name or format that selected no
		// meter.
		return this.configuredSdlTokenRendererMeter == null ? Timer.NO_OP : this.configuredSdlTokenRendererMeter.getTimer();
	}
	
	/**
	 * These are the same two names that are forced to HTML and given no meter.
	 */
	public boolean isForEdit() {
		switch (StringUtils.defaultString(this.getName())) {
			case "textedit":
			case "htmledit":
				return true;
		}
		return false;
	}
	
	public boolean isForEmail() {
		switch (StringUtils.defaultString(this.getName())) {
			case "digesthtml":
			case "emailarticles":
				return true;
		}
		return false;
	}
	
	public TokenRenderer getLabelRenderer() {
		return this.label;
	}

	public TokenRenderer getErrorRenderer() {
		return this.error;
	}

	public TokenRenderer getMarkerRenderer() {
		return this.marker;
	}

	public TokenRenderer getMarkupRenderer() {
		return this.markup;
	}

	public TokenRenderer getTextRenderer() {
		return this.text;
	}

	public TokenRenderer getReferenceRenderer() {
		return this.reference;
	}	
	
	public TokenRenderer getViewRenderer() {
		return this.view;
	}	
	
	public TokenRenderer getUrlRenderer() {
		return this.url;
	}	
	
	public TokenRenderer getLinkRenderer() {
		return this.link;
	}	
	
	public TokenRenderer getWikiLinkRenderer() {
		return this.wikilink;
	}	
	
	public TokenRenderer getImageRenderer() {
		return this.image;
	}	
	
	public TokenRenderer getImageLinkRenderer() {
		return this.imagelink;
	}	
	
	public TokenRenderer getUserRenderer() {
		return this.user;
	}	
	
	public ConfiguredTokenRenderer getConfiguredRenderer() {
		return this.configured;
	}

	/**
	 * Guards setRenderer, addDecorators, addFieldRenderers and complete.
	 */
	protected final void checkNotCompletedX() {
		if (this.completed) {
			throw new IllegalStateException("TokenRendererSet configuration already complete.");
		}
	}
	
	/**
	 * Subclass hook that runs after the standard renderers are filled and before the set is
	 * sealed.
	 */
	protected void completeImpl() {
	}
	
	/**
	 * Fills each of the 13 standard slots still null with a NullRenderer named for that slot, so
	 * the standard getters return non-null after complete().
	 */
	private final void ensureAllStandardRenderersSet() {
		if (null == this.label) {this.label = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_LABEL);}
		if (null == this.error) {this.error = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_ERROR);}
		if (null == this.marker) {this.marker = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_MARKER);}
		if (null == this.markup) {this.markup = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_MARKUP);}
		if (null == this.text) {this.text = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_TEXT);}
		
		if (null == this.reference) {this.reference = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_REFERENCE);}
		if (null == this.view) {this.view = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_VIEW);}
		if (null == this.url) {this.url = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_URL);}
		if (null == this.link) {this.link = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_LINK);}
		if (null == this.wikilink) {this.wikilink = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_WIKILINK);}
		if (null == this.image) {this.image = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_IMAGE);}
		if (null == this.imagelink) {this.imagelink = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_IMAGELINK);}
		
		if (null == this.user) {this.user = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_USER);}
	}
}
