package com.bralatix.sdk.view;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.file.FileInfo;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;

public interface IncludeManager
{
   /**
    * The types of HTML resources that may be included. Each one carries a
    * static resource path prefix component.
    */
   public static enum ResourceType
   {
      /**
       * The prefix component becomes part of the static resource path, so changing a value moves
       * where that resource type is served from.
       */
      CSS("c"),
      JS("j"),
      IMAGE("i");
      
      private final String staticResourcePathPrefixComponent;
      
      private ResourceType(final String staticResourcePathPrefixComponent)
      {
         this.staticResourcePathPrefixComponent = 
            staticResourcePathPrefixComponent;
      }
      
      public final String getStaticResourcePathPrefixComponent()
      {
         return this.staticResourcePathPrefixComponent;
      }
   } // end of enum
   
   /**
    * The reference <i>modes</i> supported by Traction: 
    * <ul>
    *    <li>Normal inclusion references a JAR-bundled resource in HTML.</li>
    *    <li>Inline inclusion inlines a JAR-bundled resource into HTML.</li>
    *    <li>Local inclusion links to a Traction-controlled local file resource
    *    in HTML.</li>
    *    <li>Content ID inclusion references a JAR-bundled resource in HTML 
    *    using <code>cid:</code> links in HTML and inclusion within a MIME
    *    message.</li>
    * </ul>
    */
   public enum Mode
   {
      NORMAL,
      INLINE,
      LOCAL,
      CONTENT_ID;
   }
   
   /* Files included in a document, split into embedded and other files. */
   public interface IncludedFiles
   {
      /**
       * A shared empty instance for documents that include no files; its lists are immutable.
       */
      IncludedFiles NONE = new IncludedFiles()
      {
         @Override
         public final String toString()
         {
            return "NONE";
         }

         @Override
         public final Iterable<FileInfo> getEmbeddedFiles()
         {
            return ImmutableList.of();
         }

         @Override
         public final Iterable<FileInfo> getOtherFiles()
         {
            return ImmutableList.of();
         }
      };
      
      /**
       * @return files that are <i>embedded</i>
       */
      public Iterable<? extends FileInfo> getEmbeddedFiles();
      
      /**
       * @return other files that are <i>not</i> embedded
       */
      public Iterable<? extends FileInfo> getOtherFiles();
   }
   
   public interface StylesheetOption
   {
      public boolean isPreferred();
      public String getTitle();
   }
   
   /**
    * The full set of parameters for an image, which may be a user-icon image
    * or an arbitrary image at a linked URL.
    */
   public interface ImageParameters
   {
      /**
       * @return <code>true</code> if this image exists (and is known) or
       * <code>false</code> if not
       */
      boolean isValid();
      
      /**
       * @return the icon for the image
       */
      Icon getIcon();
      
      /**
       * @return <code>true</code> if the image dimensions (height and width) 
       * should be omitted
       */
      boolean omitDimensions();
      
      /**
       * @return a map of further attributes for the HTML <code>img</code>
       * element
       */
      public Map<String, String> getOtherAttributes();
      
      /**
       * @return the preferred bundled-resource inclusion mode
       */
      Mode getPreferredMode();
      
      /**
       * @return <code>true</code> if the image dialog attributes should be
       * included in the rendered element of the image
       */
      public boolean includeImageDialogAttributes();
      
      /**
       * @return the default title for the image dialog; this may be
       * <code>null</code>
       */
      public String getDefaultImageDialogTitle();
      
      /**
       * @return an alternative icon for the image dialog; this may be
       * <code>null</code>
       */
      public Icon getAlternativeIconForImageDialog();
   } // end of ImageParameters
   
   
   static final class SimpleIncludedFiles implements IncludedFiles
   {
      private final Iterable<FileInfo> embedded;
      private final Iterable<FileInfo> other;
      
      public SimpleIncludedFiles(final Iterable<FileInfo> embedded,
         final Iterable<FileInfo> other)
      {
         // The iterables are stored by reference and are not copied.
         this.embedded = embedded; this.other = other;
      }

      @Override
      public final Iterable<? extends FileInfo> getEmbeddedFiles()
         { return this.embedded; }

      @Override
      public final Iterable<? extends FileInfo> getOtherFiles() 
         { return this.other; }
   }
   
   /**
    * Every method passes through to delegate(), so subclasses override only what they change.
    */
   public abstract static class ForwardingImageParameters
      implements ImageParameters
   {
      protected abstract ImageParameters delegate();
      
      @Override
      public boolean isValid()
      {
         return this.delegate().isValid();
      }

      @Override
      public Icon getIcon()
      {
         return this.delegate().getIcon();
      }

      @Override
      public boolean omitDimensions()
      {
         return this.delegate().omitDimensions();
      }
      
      @Override
      public Map<String, String> getOtherAttributes()
      {
         return this.delegate().getOtherAttributes();
      }

      @Override
      public Mode getPreferredMode()
      {
         return this.delegate().getPreferredMode();
      }

      @Override
      public boolean includeImageDialogAttributes()
      {
         return delegate().includeImageDialogAttributes();
      }

      @Override
      public String getDefaultImageDialogTitle()
      {
         return delegate().getDefaultImageDialogTitle();
      }

      @Override
      public Icon getAlternativeIconForImageDialog()
      {
         return delegate().getAlternativeIconForImageDialog();
      }
   }
   
   static abstract class AbstractSimpleImageParameters
      implements ImageParameters
   {
      /**
       * Attributes keep insertion order: alt, then title, then the others. An "alt" or "title"
       * entry in otherattrs overwrites the explicit value because putAll runs last.
       */
      public static final Map<String, String> 
      createAttributes(
         final String alt, final String title, 
         final Map<String, String> otherattrs)
      {
         final Map<String, String> attributes = 
            new LinkedHashMap<String, String>();
         if (alt != null)
            { attributes.put("alt", alt); }
         if (title != null)
            { attributes.put("title", title); }
         if (otherattrs != null)
            { attributes.putAll(otherattrs); }
         return attributes;
      }
      
      private final Map<String, String> attributes;
      private final boolean omitDimensions;
      private final Mode preferredMode;
      private final boolean includeImageDialogAttributes;
      
      public AbstractSimpleImageParameters(
         final Map<String, String> attributes,
         final boolean omitDimensions, final Mode preferredMode,
         final boolean includeImageDialogAttributes)
      {
         this.attributes = attributes;
         this.omitDimensions = omitDimensions;
         this.preferredMode = preferredMode;
         this.includeImageDialogAttributes = includeImageDialogAttributes;
      }
      
      @Override
      public boolean isValid()
      {
         // Validity depends only on the icon, so getIcon() must not return null here.
         if (getIcon().isValid())
         {
            return true;
         }
         else
         {
            return false;
         }
      }

      /**
       * Each call returns a new mutable copy, so changes by callers never reach the stored
       * attributes.
       */
      @Override
      public final Map<String, String> getOtherAttributes()
         { return new LinkedHashMap<String, String>(this.attributes); }

      @Override
      public final boolean omitDimensions() 
         { return this.omitDimensions; }
      
      @Override
      public final Mode getPreferredMode()
         { return this.preferredMode; }

      @Override
      public final boolean includeImageDialogAttributes()
         { return this.includeImageDialogAttributes; }
   }
   
   static final class ImageParametersForUrl
      extends AbstractSimpleImageParameters
   {
      private final String url;
      private final Function<String, Icon> iconSupplier;
      private final Supplier<Icon> icon;
      private final Icon alternateIconForImageDialog;
      
      public ImageParametersForUrl(
         final Map<String, String> attributes,
         final boolean omitDimensions, final Mode preferredMode, 
         final String url, final Function<String, Icon> iconSupplier,
         final boolean includeImageDialogAttributes,
         final Icon alternateIconForImageDialog)
      {
         super(
            attributes, omitDimensions, preferredMode,
            includeImageDialogAttributes);
         this.url = url;
         this.iconSupplier = iconSupplier;
         // The icon is loaded lazily on first use and then memoized, so iconSupplier runs at most
         // once per instance.
         this.icon = Suppliers.memoize(this::loadIcon);
         this.alternateIconForImageDialog = alternateIconForImageDialog;
      }
      
      @Override
      public final String toString()
      {
         return "ImageParametersForUrl:{url=" + Objects.toString(url, "[NONE]")
            + "}";
      }
      
      @Override
      public final boolean isValid() 
      {
         // A null URL counts as invalid without calling the icon supplier.
         if (this.url == null)
         {
            return false;
         }
         else
         {
            return this.getIcon().isValid();
         }
      }

      @Override
      public final Icon getIcon()
         { return this.icon.get(); }

      @Override
      public final String getDefaultImageDialogTitle() 
         { return this.url; }

      @Override
      public final Icon getAlternativeIconForImageDialog() 
         { return this.alternateIconForImageDialog; }

      private final Icon loadIcon()
      {
         /* Yes, we won't cache null for image icon URLs! */
         final Icon icon = this.iconSupplier.apply(this.url);
         // A null result from the supplier becomes Journal.NO_ICON_FOR_OTHER_URL, so the memoized
         // value is never null.
         return (Icon) ObjectUtils.defaultIfNull(
            icon, Journal.NO_ICON_FOR_OTHER_URL);
      }
   }
   
   static final class StaticIconImageParameters
      extends AbstractSimpleImageParameters
   {
      private final Icon icon;
      private final String defaultImageDialogTitle;
      private final Icon alternativeIconForImageDialog;
      
      public StaticIconImageParameters(
         final Map<String, String> attributes, 
         final boolean omitDimensions, final Mode preferredMode,         
         final Icon icon, 
         final boolean includeImageDialogAttributes,
         final String defaultImageDialogTitle,
         final Icon alternativeIconForImageDialog)
      {
         super(attributes, omitDimensions, preferredMode,
            includeImageDialogAttributes);
         this.icon = icon;
         this.defaultImageDialogTitle = defaultImageDialogTitle;
         this.alternativeIconForImageDialog = alternativeIconForImageDialog;
      }

      @Override
      public String toString()
      {
         return "StaticIconImageParameters:{icon=" + this.icon + "}";
      }

      @Override
      public final Icon getIcon()
         { return this.icon; }

      @Override
      public final String getDefaultImageDialogTitle() 
         { return this.defaultImageDialogTitle; }

      @Override
      public final Icon getAlternativeIconForImageDialog() 
         { return this.alternativeIconForImageDialog; }
   }
   
   /**
    * Creates a normal, non-specially-aware image params instance.
    */
   public static ImageParameters createImageParametersForUrl(
      final String url, final Function<String, Icon> iconSupplier,
      final boolean omitDimensions, final Mode preferredMode,
      final String alt, final String title, final Map<String, String> otherAttrs,
      final boolean includeImageDialogAttributes,
      final Icon alternateIconForImageDialog)
   {
      final Map<String, String> attributes = 
         AbstractSimpleImageParameters.createAttributes(alt, title, otherAttrs);
      return new ImageParametersForUrl(
         attributes, omitDimensions, preferredMode, url, iconSupplier, 
         includeImageDialogAttributes, alternateIconForImageDialog);
   }
   
   
   public static ImageParameters createImageParametersForIcon(
      final Icon icon,
      final boolean omitDimensions, final Mode preferredMode,
      final String alt, final String title, final Map<String, String> otherAttrs,
      final boolean includeImageDialogAttributes,
      final String defaultImageDialogTitle,
      final Icon alternativeIconForImageDialog)
   {
      final Map<String, String> attributes = 
         AbstractSimpleImageParameters.createAttributes(alt, title, otherAttrs);
      return new StaticIconImageParameters(
         attributes, omitDimensions, preferredMode, icon, 
         includeImageDialogAttributes, defaultImageDialogTitle,
         alternativeIconForImageDialog);
   }
      
   
   //
   // INCLUDES
   
   /**
    * Registers Javascript metadata for inclusion
    */
   public abstract void registerJavascript(final String javascript);
   
   /**
    * Includes a bundled Javascript file by the full JAR-relative URL.
    */
   public abstract int includeJavascriptByUrl(
      final PrintWriter out, final String url, TractionUrlGenerator urlgen,
      final Map<String, String> otherattrs, final Mode mode);
   
   /**
    * Includes a bundled Javascript file by name (a convention is applied)
    */
   public abstract int includeJavascriptByName(
      final PrintWriter out, final String name, TractionUrlGenerator urlgen,
      final Map<String, String> otherattrs, final Mode mode);
   
   /**
    * Includes a bundled Javascript file by widget name (a convention is applied).
    * Same as {@link #includeJavascriptByName(PrintWriter, String, TractionUrlGenerator, Map, Mode)}, but
    * with a different convention name.
    */
   public abstract int includeJavascriptByWidgetName(
      final PrintWriter out, final String widgetName, 
      TractionUrlGenerator urlgen, final Map<String, String> otherattrs, 
      final Mode mode);
   
   /**
    * Registers Stylesheet metadata for inclusion
    */
   public abstract void registerStylesheet(final String stylesheet);
   
   /**
    * <p>Includes a stylesheet by the full JAR-bundled URL with the specified
    * media set (e.g., "print").</p>
    * 
    * @see #includeAlternateStylesheetSet(PrintWriter, Iterable, String, String, String, TractionUrlGenerator, Map)
    */
   public abstract int includeStylesheetByUrl(
      final PrintWriter out, final String url, 
      final String media, final StylesheetOption stylesheetoption,
      TractionUrlGenerator urlgen, final Map<String, String> otherattrs, 
      final Mode mode);
   
   /**
    * <p>Includes a stylesheet by name with the specified media set
    * (e.g., "print").</p>
    */
   public abstract int includeStylesheetByName(
      final PrintWriter out, final String name, final String media,
      TractionUrlGenerator urlgen, final Map<String, String> otherattrs, 
      final Mode mode);
   
   /**
    * <p>Includes a set of alternate stylesheet via {@link #includeStylesheetByUrl(PrintWriter, String, String, StylesheetOption, TractionUrlGenerator, Map, Mode)},
    * skipping any "main" (preferred) stylesheet with the specified name.</p>
    */
   public default int includeAlternateStylesheetSet(
      final PrintWriter out,
      final Iterable<Stylesheet> stylesheets, final String rootUrlPath,
      final String preferredName, final String media,
      TractionUrlGenerator urlgen, final Map<String, String> otherattrs)
   {
      int total = 0;
      for (final Stylesheet stylesheet : stylesheets)
      {
         // The stylesheet whose name equals preferredName is left out here; a null preferredName
         // only skips stylesheets whose name is also null.
         if (Objects.equals(stylesheet.getName(), preferredName))
         {
            /* this is the primary/preferred stylesheet */
            /* skip */
         }
         else
         {
            // Alternates are always included in NORMAL mode, and the returned counts are added up.
            total += this.includeStylesheetByUrl(
               out, stylesheet.getUrl(rootUrlPath), media, 
               stylesheet.asOption(preferredName), 
               urlgen, otherattrs, Mode.NORMAL);
         }
      }
      return total;
   }
   
   /**
    * Includes an image using the rules of {@link ImageParameters}.
    */
   public abstract void includeImage(
      final PrintWriter out, final ImageParameters imgparams, 
      TractionUrlGenerator urlgen);
   
   
   public abstract String getIncludeUrl(final Icon icon,
      TractionUrlGenerator urlgen);
   
   /**
    * Includes a GWT-appropriate inline local resource.
    */
   public abstract void includeGwtLocale(final PrintWriter out);
   
   //
   // LIFETIME
   
   public abstract void registerFileInResponse(final FileInfo fileinfo);
   
   public default void 
   registerFilesInResponse(final Iterable<? extends FileInfo> fileinfos)
   {
      // A null iterable is treated as empty.
      if (fileinfos != null)
      {
         for (final FileInfo fileinfo : fileinfos)
         {
            this.registerFileInResponse(fileinfo);
         }
      }
   }
   
   public abstract void registerFileInBody(final FileInfo fileinfo,
      final ResourceType restype, final Mode mode);
   
   public abstract boolean hasBeenIncludedInBody(final FileInfo fileinfo);
   
   public abstract boolean hasBeenIncludedInResponse(final FileInfo fileinfo);
   
   public abstract void setAutomaticallyIncludeInResponseWhenIncludingInBody(
      Icon.ImageResourceType imgrestype, boolean b);
   
   //
   // CONFIGURATION
   
   public abstract void setDefaultIncludeMode(
      ResourceType restype, Mode mode);
   
   public abstract void setDefaultIncludeMode(
      Icon.ImageResourceType imgrestype, Mode mode);
   
   public abstract IncludedFiles getIncludedFiles();
   
   /* A closeable scope that collects the files included within it. */
   public interface DocumentScope
      extends AutoCloseable
   {
      public abstract void close();
      public abstract IncludedFiles getIncludedFiles();
   }
   
   /**
    * Creates a new document scope that may be closed.
    */
   public default DocumentScope createDocumentScope() { return this.createDocumentScope(null); }
   public abstract DocumentScope createDocumentScope(final UserAgent useragent);
}
