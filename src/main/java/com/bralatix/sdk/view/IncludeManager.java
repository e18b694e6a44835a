/*
 * Declares how page output pulls in JavaScript, stylesheets, images and other files, and how it
 * tracks which files have already gone into the body or the response. Images are described by
 * ImageParameters built through the two static factories. Both merge alt, title and extra
 * attributes into one ordered map, then wrap it either in a URL-based variant whose icon is
 * resolved lazily once, or in a fixed-icon variant. Include methods write to a PrintWriter and
 * return an int that includeAlternateStylesheetSet adds up across calls. DocumentScope hands back
 * the included files and is closed like any AutoCloseable.
 */
package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.file.FileInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;

public interface IncludeManager {
  /**
   * Each kind carries a fixed path component, returned unchanged by
   * getStaticResourcePathPrefixComponent.
   */
  public enum ResourceType {
    CSS("c"),
    JS("j"),
    IMAGE("i");

    private final String staticResourcePathPrefixComponent;

    private ResourceType(String staticResourcePathPrefixComponent) {
      this.staticResourcePathPrefixComponent = staticResourcePathPrefixComponent;
    }

    public final String getStaticResourcePathPrefixComponent() {
      return this.staticResourcePathPrefixComponent;
    }
  }

  public enum Mode {
    NORMAL,
    INLINE,
    LOCAL,
    CONTENT_ID;
  }

  public interface StylesheetOption {
    boolean isPreferred();

    String getTitle();
  }

  public interface IncludedFiles {
    /**
     * Shared empty result: both getters return empty immutable lists, and toString prints "NONE".
     */
    public static final IncludedFiles NONE = new IncludedFiles() {
      @Override
      public final String toString() {
        return "NONE";
      }

      @Override
      public final Iterable<FileInfo> getEmbeddedFiles() {
        return ImmutableList.of();
      }

      @Override
      public final Iterable<FileInfo> getOtherFiles() {
        return ImmutableList.of();
      }
    };

    Iterable<? extends FileInfo> getEmbeddedFiles();

    Iterable<? extends FileInfo> getOtherFiles();
  }

  /**
   * Keeps the given iterables without copying them, so later changes to them show through the
   * getters; null is stored as given.
   */
  public final class SimpleIncludedFiles implements IncludedFiles {
    private final Iterable<FileInfo> embedded;
    private final Iterable<FileInfo> other;

    public SimpleIncludedFiles(Iterable<FileInfo> embedded,
        Iterable<FileInfo> other) {
      this.embedded = embedded;
      this.other = other;
    }

    @Override
    public final Iterable<? extends FileInfo> getEmbeddedFiles() {
      return this.embedded;
    }

    @Override
    public final Iterable<? extends FileInfo> getOtherFiles() {
      return this.other;
    }
  }

  /**
   * Redeclaring close() without a throws clause lets try-with-resources use a scope without
   * catching Exception.
   */
  public interface DocumentScope extends AutoCloseable {
    IncludedFiles getIncludedFiles();

    @Override
    void close();
  }

  public interface ImageParameters {
    boolean isValid();
    Icon getIcon();
    boolean omitDimensions();
    Map<String, String> getOtherAttributes();
    Mode getPreferredMode();
    boolean includeImageDialogAttributes();
    String getDefaultImageDialogTitle();
    Icon getAlternativeIconForImageDialog();
  }

  /**
   * Each of the eight methods calls delegate() anew on every call, so a subclass overrides only
   * what it changes, and delegate() may return a different target over time.
   */
  public abstract class ForwardingImageParameters implements ImageParameters {
    protected abstract ImageParameters delegate();

    @Override
    public boolean isValid() {
      return this.delegate().isValid();
    }

    @Override
    public Icon getIcon() {
      return this.delegate().getIcon();
    }

    @Override
    public boolean omitDimensions() {
      return this.delegate().omitDimensions();
    }

    @Override
    public Map<String, String> getOtherAttributes() {
      return this.delegate().getOtherAttributes();
    }

    @Override
    public Mode getPreferredMode() {
      return this.delegate().getPreferredMode();
    }

    @Override
    public boolean includeImageDialogAttributes() {
      return this.delegate().includeImageDialogAttributes();
    }

    @Override
    public String getDefaultImageDialogTitle() {
      return this.delegate().getDefaultImageDialogTitle();
    }

    @Override
    public Icon getAlternativeIconForImageDialog() {
      return this.delegate().getAlternativeIconForImageDialog();
    }
  }

  /**
   * Holds the four plain settings, while getIcon and the dialog values come from subclasses.
   * isValid depends on the subclass's getIcon.
   */
  public abstract class AbstractSimpleImageParameters implements ImageParameters {
    private final Map<String, String> attributes;
    private final boolean omitDimensions;
    private final Mode preferredMode;
    private final boolean includeImageDialogAttributes;

    /**
     * Order is alt, then title, then otherAttrs, and null arguments are skipped. An otherAttrs key
     * that repeats alt or title overwrites the value but keeps the earlier position. For example,
     * alt "Logo" with {alt=X, width=10} gives {alt=X, width=10}.
     */
    public static final Map<String, String> createAttributes(String alt,
        String title, Map<String, String> otherAttrs) {
      Map<String, String> attributes = new LinkedHashMap<>();
      if (alt != null) {
        attributes.put("alt", alt);
      }
      if (title != null) {
        attributes.put("title", title);
      }
      if (otherAttrs != null) {
        attributes.putAll(otherAttrs);
      }
      return attributes;
    }

    public AbstractSimpleImageParameters(Map<String, String> attributes,
        boolean omitDimensions, Mode preferredMode,
        boolean includeImageDialogAttributes) {
      this.attributes = attributes;
      this.omitDimensions = omitDimensions;
      this.preferredMode = preferredMode;
      this.includeImageDialogAttributes = includeImageDialogAttributes;
    }

    @Override
    public boolean isValid() {
      return this.getIcon().isValid();
    }

    @Override
    public final Map<String, String> getOtherAttributes() {
      // A fresh copy on each call, so callers may edit the result without touching the stored map.
      return new LinkedHashMap<>(this.attributes);
    }

    @Override
    public final boolean omitDimensions() {
      return this.omitDimensions;
    }

    @Override
    public final Mode getPreferredMode() {
      return this.preferredMode;
    }

    @Override
    public final boolean includeImageDialogAttributes() {
      return this.includeImageDialogAttributes;
    }
  }

  public final class ImageParametersForUrl extends AbstractSimpleImageParameters {
    private final String url;
    private final Function<String, Icon> iconSupplier;
    private final Supplier<Icon> icon;
    private final Icon alternateIconForImageDialog;

    public ImageParametersForUrl(Map<String, String> attributes,
        boolean omitDimensions, Mode preferredMode, String url,
        Function<String, Icon> iconSupplier,
        boolean includeImageDialogAttributes, Icon alternateIconForImageDialog) {
      super(attributes, omitDimensions, preferredMode,
          includeImageDialogAttributes);
      this.url = url;
      this.iconSupplier = iconSupplier;
      // Memoizing defers iconSupplier until the first getIcon call and reuses that result
      // afterwards, so the function runs at most once per instance.
      this.icon = Suppliers.memoize(this::loadIcon);
      this.alternateIconForImageDialog = alternateIconForImageDialog;
    }

    @Override
    public final String toString() {
      return "ImageParametersForUrl:{url=" + Objects.toString(this.url, "[NONE]") + "}";
    }

    @Override
    public final boolean isValid() {
      // A null URL returns false without calling iconSupplier; getIcon itself would still pass
      // null to it.
      return (this.url == null) ? false : this.getIcon().isValid();
    }

    @Override
    public final Icon getIcon() {
      return this.icon.get();
    }

    @Override
    public final String getDefaultImageDialogTitle() {
      // The URL doubles as the default dialog title and is null when the URL is.
      return this.url;
    }

    @Override
    public final Icon getAlternativeIconForImageDialog() {
      return this.alternateIconForImageDialog;
    }

    private final Icon loadIcon() {
      // A null from iconSupplier is replaced by Journal.NO_ICON_FOR_OTHER_URL, so getIcon does not
      // return null.
      return ObjectUtils.getIfNull(this.iconSupplier.apply(this.url), Journal.NO_ICON_FOR_OTHER_URL);
    }
  }

  /**
   * Holds a ready icon, so nothing is resolved lazily here. isValid is inherited and asks the icon
   * directly.
   */
  public final class StaticIconImageParameters extends AbstractSimpleImageParameters {
    private final Icon icon;
    private final String defaultImageDialogTitle;
    private final Icon alternativeIconForImageDialog;

    public StaticIconImageParameters(Map<String, String> attributes,
        boolean omitDimensions, Mode preferredMode, Icon icon,
        boolean includeImageDialogAttributes, String defaultImageDialogTitle,
        Icon alternativeIconForImageDialog) {
      super(attributes, omitDimensions, preferredMode,
          includeImageDialogAttributes);
      this.icon = icon;
      this.defaultImageDialogTitle = defaultImageDialogTitle;
      this.alternativeIconForImageDialog = alternativeIconForImageDialog;
    }

    @Override
    public String toString() {
      return "StaticIconImageParameters:{icon=" + this.icon + "}";
    }

    @Override
    public final Icon getIcon() {
      return this.icon;
    }

    @Override
    public final String getDefaultImageDialogTitle() {
      return this.defaultImageDialogTitle;
    }

    @Override
    public final Icon getAlternativeIconForImageDialog() {
      return this.alternativeIconForImageDialog;
    }
  }

  /**
   * Builds the attribute map first, then a URL-based parameter set whose icon is looked up through
   * iconSupplier on first use.
   */
  public static ImageParameters createImageParametersForUrl(String url,
      Function<String, Icon> iconSupplier, boolean omitDimensions, Mode preferredMode, String alt,
      String title, Map<String, String> otherAttrs,
      boolean includeImageDialogAttributes, Icon alternateIconForImageDialog) {
    return new ImageParametersForUrl(AbstractSimpleImageParameters.createAttributes(alt, title, otherAttrs), omitDimensions, preferredMode, url, iconSupplier, includeImageDialogAttributes, alternateIconForImageDialog);
  }

  /**
   * Same attribute merging as the URL factory, but with the icon and dialog title fixed at
   * creation.
   */
  public static ImageParameters createImageParametersForIcon(Icon icon, boolean omitDimensions, Mode preferredMode, String alt,
      String title, Map<String, String> otherAttrs,
      boolean includeImageDialogAttributes, String defaultImageDialogTitle, Icon alternativeIconForImageDialog) {
    return new StaticIconImageParameters(AbstractSimpleImageParameters.createAttributes(alt, title, otherAttrs), omitDimensions, preferredMode, icon, includeImageDialogAttributes, defaultImageDialogTitle, alternativeIconForImageDialog);
  }

  public abstract void registerJavascript(String name);

  public abstract int includeJavascriptByUrl(
      PrintWriter out, String url, TractionUrlGenerator urlgen, Map<String, String> otherAttributes, Mode mode);

  public abstract int includeJavascriptByName(
      PrintWriter out, String name, TractionUrlGenerator urlgen, Map<String, String> otherAttributes, Mode mode);

  public abstract int includeJavascriptByWidgetName(PrintWriter out,
      String widgetName, TractionUrlGenerator urlgen,
      Map<String, String> otherAttributes, Mode mode);

  public abstract void registerStylesheet(String name);

  public abstract int includeStylesheetByUrl(
      PrintWriter out, String url, String media, StylesheetOption option, TractionUrlGenerator urlgen,
      Map<String, String> otherAttributes, Mode mode);

  public abstract int includeStylesheetByName(
      PrintWriter out, String name, String media, TractionUrlGenerator urlgen,
      Map<String, String> otherAttributes, Mode mode);

  /**
   * Skips the stylesheet whose name equals preferredName, using Objects.equals so a null
   * preferredName skips null-named sheets. Every other sheet is included in NORMAL mode with
   * asOption(preferredName), and their returned ints are summed. For example, sheets A, B, C with
   * preferred B gives two includes, and an empty iterable returns 0.
   */
  public default int includeAlternateStylesheetSet(PrintWriter out,
      Iterable<Stylesheet> stylesheets, String rootUrlPath,
      String preferredName, String media, TractionUrlGenerator urlgen, Map<String, String> otherAttributes) {
    int total = 0;
    for (Stylesheet stylesheet : stylesheets) {
      if (Objects.equals(stylesheet.getName(), preferredName)) {
        continue;
      }
      total += this.includeStylesheetByUrl(
          out, stylesheet.getUrl(rootUrlPath), media,
          stylesheet.asOption(preferredName), urlgen, otherAttributes, Mode.NORMAL);
    }
    return total;
  }

  public abstract void includeImage(PrintWriter out,
      ImageParameters options, TractionUrlGenerator urlgen);

  public abstract String getIncludeUrl(Icon icon, TractionUrlGenerator urlgen);

  public abstract void includeGwtLocale(PrintWriter out);

  public abstract void registerFileInResponse(FileInfo f);

  /**
   * A null iterable is ignored; otherwise each element goes through registerFileInResponse one at
   * a time.
   */
  public default void registerFilesInResponse(Iterable<? extends FileInfo> files) {
    if (files != null) {
      for (FileInfo f : files) {
        this.registerFileInResponse(f);
      }
    }
  }

  public abstract void registerFileInBody(FileInfo f,
      ResourceType resourceType, Mode hint);

  public abstract boolean hasBeenIncludedInBody(FileInfo f);

  public abstract boolean hasBeenIncludedInResponse(FileInfo f);

  public abstract void setAutomaticallyIncludeInResponseWhenIncludingInBody(
      Icon.ImageResourceType imageResourceType, boolean include);

  public abstract void setDefaultIncludeMode(ResourceType resourceType, Mode mode);

  public abstract void setDefaultIncludeMode(Icon.ImageResourceType imageResourceType, Mode mode);

  public abstract IncludedFiles getIncludedFiles();

  public default DocumentScope createDocumentScope() {
    // Equivalent to passing a null user agent.
    return this.createDocumentScope(null);
  }

  public abstract DocumentScope createDocumentScope(UserAgent userAgent);

  @Beta
  public abstract void printFile(FileInfo file, Charset outputCharset,
      Duration maximumIoTime, PrintWriter targetWriter) throws IOException;
}
