/*
 * Defines the abstract base for a configured skin. Its getters read skin settings such as views,
 * client, language, style, theme, renderer and single-entry behaviour from the skin's
 * Configuration by key. A per-request Options object tells whether the skin is in digest or simple
 * mode, how it was chosen and which unsupported skin name, if any, it stands in for. Options has
 * an immutable implementation and forwarding wrappers built on Guava's ForwardingObject.
 * Subclasses supply writeStylesheetsHtml, and the overloads that take no mode, along with the
 * default dialog variant, call it with a null mode. Static helpers look up a directory's
 * stylesheets through the server configuration's file template factory and write a list of
 * stylesheet URLs through an IncludeManager.
 */
package com.bralatix.sdk.skin;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.ConfiguredSnippetSize;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.StandardSnippetSize;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.Stylesheet;

import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;

@SDL(tag="skin")
public abstract class Skin extends ConfiguredElement {

   /** Special skin where we display the RSS version */
   public static final String SKIN_RSS = "rss";

   /**
    * Keys read by the getters of the same name below, which return the property unchanged with no
    * default applied; only the renderer is given a default ("html").
    */
   public static final String KEY_VIEWS = "views";
   public static final String KEY_CLIENT = "client";
   public static final String KEY_LANGUAGE = "language";
   public static final String KEY_STYLE = "style";
   public static final String KEY_THEME = "theme";
   public static final String KEY_RENDERER = "renderer";

   /**
    * Read by getSingleEntryForcesLogin, which defaults to true, and by getSingleEntryEmptyMessage.
    */
   public static final String KEY_SINGLEENTRY_FORCES_LOGIN = "singleentry_forceslogin";
   public static final String KEY_SINGLEENTRY_EMPTY_MESSAGE = "singleentry_emptymessage";

   public static final String KEY_INCLUDE_SUBMITTED_BY = "entryformat_include_submitted_by";
   public static final String KEY_USE_SECTIONS = "usesections";
   public static final String KEY_RECENT_ARTICLES_SIZE = "recentarticles_size";
   public static final String KEY_RECENT_COMMENTS_SIZE = "recentcomments_size";

   public static final String KEY_SUPPORTS_SECTIONS_IN_VIEWS = "supports_sections_in_views";
   public static final String KEY_SECTION_URL_SDL_TEMPLATE = "section_url_sdl_template";

   /**
    * getSnippetSize descends from this namespace into the lower-cased size name, so MEDIUM is read
    * from snippet.medium.
    */
   public static final String PROPERTY_NAMESPACE_SNIPPET = "snippet";

   public static final String PROP_NAME_SIMPLE_MODE = "simple_mode";

   /**
    * Records how the skin came to be chosen for the request.
    */
   public static enum SelectionSource {
      CONFIGURATION_LOAD,
      REQUESTED,
      IMPLIED,
      COOKIE,
      USER_PREFERENCE,
      PROJECT_SETTING,
      USER_AGENT,
      GWT_RPC,
      OTHER
      ;
   }

   /**
    * Skin sends isDigest, isLegacy, isSimpleMode, getUnsupportedSkin and getSelectionSource
    * straight to this object.
    */
   public static interface Options {

      public abstract boolean isDigest();
      public abstract SelectionSource getSelectionSource();
      public abstract String getUnsupportedSkin();
      /**
       * A skin counts as legacy (see isLegacy) exactly when an unsupported skin name is present.
       */
      public default boolean hasUnsupportedSkin() {
         return getUnsupportedSkin() != null;
      }
      /**
       * Simple mode is off unless an implementation overrides this.
       */
      public default boolean useSimpleMode() {
         return false;
      }

   }

   /**
    * Goes through the server-wide ServerConfiguration singleton, so it ignores the skin's own
    * configuration and context.
    */
   protected static final List<Stylesheet> getStylesheets(String styleDir) {
      return ServerConfiguration.getInstance().getFileTemplateFactory().getStylesheets(styleDir);
   }
   /**
    * URLs are written in iteration order with one shared mode and URL generator, so later sheets
    * come later in the output. An empty iterable writes nothing, and an exception from one include
    * is not caught here, so it stops the sheets after it.
    */
   protected static final void includeStylesheets(IncludeManager includes, PrintWriter writer, TractionUrlGenerator urlGen, IncludeManager.Mode preferredMode, Iterable<String> stylesheets) {
      for (String stylesheet : stylesheets) {
         includes.includeStylesheetByUrl(writer, stylesheet, null, null, urlGen, null, preferredMode);
      }
   }

   /**
    * Immutable options; only the factory method rejects a null selection source, the public
    * constructor accepts one.
    */
   public static final class SimplestOptions implements Options {
      private final boolean digest;
      private final boolean forRequest;
      private final SelectionSource source;
      private final String unsupportedSkin;
      private final boolean simpleMode;
      /**
       * Of all the arguments, only the source is checked. A null unsupportedSkin means the skin is
       * not legacy.
       */
      public static final SimplestOptions getInstance(boolean digest, boolean forRequest, SelectionSource source, String unsupportedSkin, boolean simpleMode) {
         Objects.requireNonNull(source, "selection source");
         return new SimplestOptions(digest, forRequest, source, unsupportedSkin, simpleMode);
      }
      public SimplestOptions(boolean digest, boolean forRequest, SelectionSource source, String unsupportedSkin, boolean simpleMode) {
         this.digest = digest;
         this.forRequest = forRequest;
         this.source = source;
         this.unsupportedSkin = unsupportedSkin;
         this.simpleMode = simpleMode;
      }
      @Override
      public final boolean isDigest() {
         return digest;
      }
      @Override
      public final SelectionSource getSelectionSource() {
         return source;
      }
      @Override
      public final String getUnsupportedSkin() {
         return unsupportedSkin;
      }
      /**
       * Gives the same result as the interface default but reads the field directly.
       */
      @Override
      public final boolean hasUnsupportedSkin() {
         return unsupportedSkin != null;
      }
      @Override
      public final boolean useSimpleMode() {
         return simpleMode;
      }

   }

   /**
    * Passes every call to delegate(), including hasUnsupportedSkin, so the delegate's own version
    * of it is used rather than the interface default.
    */
   public static abstract class ForwardingOptions extends ForwardingObject implements Options {
      /**
       * Each forwarded method calls this again, so a subclass may return a different Options on
       * each call.
       */
      @Override
      protected abstract Options delegate();
      @Override
      public boolean isDigest() {
         return delegate().isDigest();
      }
      @Override
      public SelectionSource getSelectionSource() {
         return delegate().getSelectionSource();
      }
      @Override
      public String getUnsupportedSkin() {
         return delegate().getUnsupportedSkin();
      }
      @Override
      public boolean hasUnsupportedSkin() {
         return delegate().hasUnsupportedSkin();
      }
      @Override
      public boolean useSimpleMode() {
         return delegate().useSimpleMode();
      }
   }

   /**
    * Holds its delegate for life. Because the constructor is protected, only subclasses or classes
    * in this package can create one.
    */
   public static class StaticForwardingOptions extends ForwardingOptions {
      private final Options options;
      /**
       * Rejects null so every forwarded call has a target.
       */
      protected StaticForwardingOptions(Options options) {
         Objects.requireNonNull(options, "options");
         this.options = options;
      }
      @Override
      protected final Options delegate() {
         return options;
      }
   }

   /**
    * Callers must pass non-null options, because the getters that delegate to it use it without a
    * check.
    */
   protected final Options options;
   protected final Context context; // may be null
   /**
    * Kept at construction, so a later change to the renderer property in the configuration does
    * not show here.
    */
   protected final String renderer;

   /**
    * A context is required whenever request overrides are given, since subclasses resolve
    * stylesheets through it; without overrides it may be null.
    */
   public Skin(Configuration skinConfiguration, Context context, Options options, GetProperty requestOverrides) {
      super(skinConfiguration);
      // For example, a non-null overrides store with a null context throws NullPointerException
      // with the message "Context" before any field is set.
      if (requestOverrides != null) {
         Objects.requireNonNull(context, "Context");
      }
      this.context = context;
      this.options = options;
      // Renderer is read once at construction and defaults to "html".
      this.renderer = SimpleProperties.loadString(getConfiguration(), KEY_RENDERER, "html");
   }

   public final boolean isDigest() {
      return options.isDigest();
   }
   @SDL(ignore=true)
   public String getViews() {
      return getConfiguration().getProperty(KEY_VIEWS);
   }
   public String getClient() {
      return getConfiguration().getProperty(KEY_CLIENT);
   }
   public String getLanguage() {
      return getConfiguration().getProperty(KEY_LANGUAGE);
   }
   public String getTheme() {
      return getConfiguration().getProperty(KEY_THEME);
   }
   public String getStyle() {
      return getConfiguration().getProperty(KEY_STYLE);
   }
   public String getRenderer() {
      return renderer;
   }

   /**
    * preferredMode may be null, since each overload in this class passes null.
    */
   public abstract void writeStylesheetsHtml(PrintWriter writer, IncludeManager.Mode preferredMode);
   /**
    * By default dialogs get the same stylesheets as pages, with no preferred include mode.
    */
   public void writeDialogStylesheetsHtml(Context context, PrintWriter writer, IncludeManager.Mode preferredMode) {
      // The context and preferredMode arguments are both dropped here.
      writeStylesheetsHtml(writer, null);
   }

   /**
    * The context argument is ignored; the skin's own context is used by implementations.
    */
   public final void writeStylesheetsHtml(Context context, PrintWriter writer) {
      writeStylesheetsHtml(writer, null);
   }
   /**
    * Goes through the overridable three-argument version, so a subclass's dialog stylesheets are
    * used, with a null mode.
    */
   public final void writeDialogStylesheetsHtml(Context context, PrintWriter writer) {
      writeDialogStylesheetsHtml(context, writer, null);
   }
   @SDL(ignore=true)
   public boolean getSingleEntryForcesLogin() {
      // Single entries force login unless the configuration sets this key to false.
      return SimpleProperties.loadBoolean(getConfiguration(), KEY_SINGLEENTRY_FORCES_LOGIN, true);
   }
   @SDL(ignore=true)
   public String getSingleEntryEmptyMessage() {
      // The default is a message key rather than literal text.
      return SimpleProperties.loadString(getConfiguration(), KEY_SINGLEENTRY_EMPTY_MESSAGE, "com.bralatix.sdl.misc.singleentry_emptymessage");
   }
   /**
    * This class reports no GWT support, so the GWT queries return false or null until a subclass
    * overrides them.
    */
   public boolean isGwtSkin() {
      return false;
   }
   public boolean isGwtRpcSkin() {
      return false;
   }
   public boolean isGwtView(@SDL(argumentFormula="attribute:type") String type) {
      return false;
   }
   public String getGwtState(@SDL(argumentFormula="attribute:type") String type) {
      return null;
   }
   public boolean isDefinedBySkin(@SDL(argumentFormula="attribute:type") String type) {
      // Asks the server's view factory, keyed by this skin's name and the requested view type,
      // rather than checking the skin's own configuration.
      return ServerConfiguration.getInstance().getViewFactory().isDefinedBySkin(getName(), type);
   }
   @SDL(ignore=true)
   public String getGwtRpcSkin() {
      return null;
   }

   @SDL(ignore=true)
   public final boolean isNone() {
      // The skin counts as "none" only when the "none" property is true; it defaults to false.
      return SimpleProperties.loadBoolean(getConfiguration(), "none", false);
   }
   public final boolean isLegacy() {
      // ForwardingOptions hands this to its delegate, so the delegate's own hasUnsupportedSkin
      // decides the result.
      return options.hasUnsupportedSkin();
   }
   public final boolean isSimpleMode() {
      return options.useSimpleMode();
   }
   public final String getUnsupportedSkin() {
      return options.getUnsupportedSkin();
   }
   /**
    * A null default size is treated as MEDIUM. Settings are read from the namespace snippet.<size
    * in lower case>, e.g. snippet.medium.
    */
   public SnippetSize getSnippetSize(StandardSnippetSize defaultSize) {
      if (defaultSize == null) {
         defaultSize = StandardSnippetSize.MEDIUM;
      }
      GetProperty skinSnippetProps = getConfiguration()
                                                  .getNamespace(PROPERTY_NAMESPACE_SNIPPET)
                                                  .getNamespace(defaultSize.name().toLowerCase());
      // The chosen size's namespace and the standard size itself are passed together to
      // ConfiguredSnippetSize to build the result.
      return ConfiguredSnippetSize.createStandardInstance(skinSnippetProps, defaultSize);
   }

   @SDL(ignore=true)
   public final Context getContext() {
      return context;
   }
   @SDL(ignore=true)
   public boolean isSupportedByBrowser() {
      // This class claims support for every browser; a subclass can return false to refuse one.
      return true;
   }
   @SDL(ignore=true)
   public final SelectionSource getSelectionSource() {
      return options.getSelectionSource();
   }

}
