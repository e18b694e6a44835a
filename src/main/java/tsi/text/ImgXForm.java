/*
 * Links <img> tags in email bodies to the email's attachments and works out attachment image
 * sizes. The static part fills an RsImageData's width and height from the real image, read either
 * from the given attachment list or from the file repository, and keeps the aspect ratio when only
 * one side was requested. An instance wraps one attachment list. Its first lookup builds a map
 * from each attachment's Content-ID and Content-Location to its metadata, and each src is then
 * tried in raw, URL-decoded and HTML-unescaped spellings. A matched tag becomes an image token
 * carrying the attachment number and the tag's size, alt and display attributes.
 */
package tsi.text;

import com.google.common.collect.ImmutableList;
import com.jaxo.jasp.element.Attlist;
import com.jaxo.jasp.element.Attr;
import com.jaxo.jasp.element.Tag;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.text.StringEscapeUtils;

import tsi.admin.ServerAdmin;
import tsi.rs.RsImageData;
import tsi.sdk.Context_;

/**
 * Helper class for processing <img&gt; tags in email bodies.
 * Provides reasonably efficient support for determining whether an image is part of the attachments for an email namely by computing the map of image URIs once, on first use.
 */
public final class ImgXForm
{
   /**
    * Should never be <code>null</code>, but can be empty.
    */
   public static final ImgXForm getInstance(List<? extends IFileData> attachmentMetadataList)
   {
      if (attachmentMetadataList == null) {
         attachmentMetadataList = ImmutableList.of();
      }
      return new ImgXForm(attachmentMetadataList);
   }

   /**
    * The requested width and height are saved before the lookup because determineActualImageSize
    * overwrites rid.width and rid.height with the real size. The saved values then decide which
    * side to derive. When the lookup returns false, rid keeps the requested values.
    */
   public static final void setUpRsImageDataForImageToken( Context_ ctx, RsImageData rid, List<FileData> attachments )
   {
      //the attach is null for regular urls
      if (rid.attach == null) return;

      //skip attachments with nonzero width & height, the client has picked the size
      if (rid.width != 0 && rid.height != 0) return;

      int rw = rid.width;
      int rh = rid.height;

      //...we attempt to get the real image dimensions
      if (determineActualImageSize(ctx, rid, attachments)) {
         // With a real size of 400x300: both sides zero and scale 0.5 gives 200x150, while scale
         // -1 keeps 400x300. Width zero and height 150 gives 150/300*400, which is 200x150. Height
         // zero and width 200 gives 200/400*300, which is also 200x150.
         if (rw == 0 && rh == 0)
         {
            if (rid.scale != -1)
            {
               rid.width = (int) (rid.width * rid.scale);
               rid.height = (int) (rid.height * rid.scale);
            }
         }
         else if (rw == 0)
         {
            rid.width = (int) (((double)rh) / rid.height * rid.width); // keep aspect ratio
            rid.height = rh;
         }
         else // rh == 0
         {
            rid.height = (int) (((double)rw) / rid.width * rid.height); // keep aspect ratio
            rid.width = rw;
         }
      }
   }

   /**
    * An entry of -1 means the attachment belongs to the current entry, so it is found by number in
    * the given list. Any other entry leaves the lookup to the file repository. Every exception
    * along the way is logged and reported as false.
    */
   public static final boolean determineActualImageSize(Context_ ctx, RsImageData rid, List<FileData> attachments)
   {
      try
      {
         if( rid.attach.entry == -1 )
         {
            FileData target = getTargetAttachment(rid.attach.id, attachments);

            if( target == null )
            {
               Debug.logWarning(Debug.parser, new IllegalArgumentException(String.valueOf(rid.attach.id)),
                  "No such attachment on this entry with number " + rid.attach.id );
               return false;
            }

            return determineAttachedImageSize(ctx, rid, target);
         }
         else // rid.attach.entry != -1
         {
            return determineAttachedImageSize(ctx, rid, null /*FileData*/);
         }
      }
      catch (Exception x)
      {
         Debug.logError(x, "Unable to determine the size of the attachment image " + rid);
         return false;
      }
   }

   /**
    * Linear scan that returns the first attachment with that number, or null.
    */
   private static final FileData getTargetAttachment(int attachmentNumber, List<FileData> attachments) {
      for (FileData attachment : attachments)
      {
         if( attachment.getNumber() == attachmentNumber )
         {
            return attachment;
         }
      }
      return null;
   }

   /**
    * Returns true without touching rid when no file info is found, so
    * setUpRsImageDataForImageToken then works from the requested size. A negative width or height
    * from ImageUtil means the size could not be read and gives false.
    */
   public static boolean determineAttachedImageSize(Context_ ctx, RsImageData rid, FileData fd)
   {
      FileInfo fileInfo = getFileInfo( ctx, rid, fd );
      if( fileInfo == null ) return true;

      Dimensions<Integer> dimensions = ImageUtil.getDimensionsForImageFileInfo(fileInfo, null);
      if (dimensions.getWidth() < 0 || dimensions.getHeight() < 0) {
         return false;
      } else {
         rid.width = dimensions.getWidth();
         rid.height = dimensions.getHeight();
         return true;
      }
   }

   private static final FileInfo getFileInfo( Context_ ctx, RsImageData rid, FileData fd )
   {
      if( fd != null )
      {
         return fd.getFileInfo(ctx);
      }
      else
      {
         if (rid.attach == null || rid.attach.entry == -1)
         {
            return null;
         }

         // Attachments of other entries are resolved through their atom id and read with a fresh
         // journal request. A lookup failure is logged and treated as no file info.
         TractionId attachmentId = Engine.atoms.getId( rid.attach );
         try {
            return attachmentStore().getAttachment(ctx.createCleanJournalRequest(), attachmentId);
         } catch (Exception x) {
            Debug.logWarning(Debug.file, x, "Failed to find an attachment for " + attachmentId);
            return null;
         }
      }
   }

   /**
    * Yields the spellings of a src in the order they are tried: the raw URI and its URL-decoded
    * form. Only when HTML unescaping changes the URI does it then yield the unescaped URI and its
    * decoded form. For a&amp;b%20c that gives a&amp;b%20c, a&amp;b c, a&b%20c, a&b c. Each
    * iterator builds a fresh stream, and the suppliers only decode when reached, so
    * getAttachment's early return skips later decoding.
    */
   private static final class PossibleSourceUris implements Iterable<String>
   {
      static final PossibleSourceUris getInstance(String srcUri) {
         return new PossibleSourceUris(srcUri);
      }

      private static final Stream<Supplier<String>> possibleSources(String uri)
      {
         return Stream.of(
            // We try the URI with and without decoding it
            () -> uri,
            () -> UrlUtil.getUrlDecoded(uri)
         );
      }

      private final String srcUri;
      private PossibleSourceUris(String srcUri) {
         this.srcUri = srcUri;
      }
      @Override public final String toString() {
         return "Try URIs for [" + srcUri + "]";
      }
      @Override
      @Nonnull
      public final Iterator<String> iterator() {
         Stream<Supplier<String>> sources = possibleSources(srcUri);
         // also try the unescaped version
         final String unescapedSrcUri = StringEscapeUtils.unescapeHtml4(srcUri);
         if (!srcUri.equals(unescapedSrcUri))
         {
            sources = Stream.concat(sources, possibleSources(unescapedSrcUri));
         }
         return sources.map(Supplier::get).iterator();
      }
   }

   /**
    * Returns the raw value with surrounding whitespace removed, or null when the attribute is
    * missing or blank.
    */
   private static final String getAttributeValueTrimmedToNull(Tag img, String name)
   {
      Attr attr = getAttr(img, name);
      if (attr == null) return null;
      return StringUtils.trimToNull(attr.getRawValue());
   }

   /**
    * Returns the first attribute whose name matches ignoring case, or null when the tag has no
    * attribute list.
    */
   private static final Attr getAttr(Tag img, String name)
   {
      Attlist attlist = img.getAttlist();
      if (attlist == null) return null;
      int count = attlist.getCount();
      for (int i = 0; i < count; i++) {
         Attr attr = attlist.getAttr(i);
         if (name.equalsIgnoreCase(attr.getName())) return attr;
      }
      return null;
   }

   private static final String IMAGE_TOKEN_DISPLAY_ATTRIBUTE_NAME = "traction_image_display";
   private static final String IMAGE_TOKEN_DECORATION_ATTRIBUTE_NAME = "traction_image_decoration";
   private static final String IMAGE_TOKEN_DISABLE_AUTOSCALE_ATTRIBUTE_NAME = "traction_image_disableautoscale";

   /**
    * Looked up from the journal info on every call rather than cached.
    */
   private static final FileRepository attachmentStore() {
      return ServerAdmin.getJournalInfo().getFileRepository();
   }

   private final List<? extends IFileData> attachmentMetadataList;
   /**
    * Null until the first getAttachment call builds it. After that the same map serves every tag
    * looked up through this instance.
    */
   private Map<String,IFileData> srcUri2Metadata = null;

   private ImgXForm(List<? extends IFileData> attachmentMetadataList) {
      this.attachmentMetadataList = attachmentMetadataList;
   }

   /**
    * Builds the image token for an image tag whose src refers to one of the attachments, e.g.
    * {@code image @34 WxHxB 'alt' align='...' display='...' decoration='...' disableautoscale='...'},
    * where only the parts whose attributes are present are included.
    *
    * @param img Parsed image tag object as obtained from the JASP parser
    * @return the image token string, or null if the image is not one of the attachments
    */
   public final String getImageTokenRapidSelectorFormatForAttachment(final Tag img)
   {
      IFileData attachment = getAttachment(img);
      if (attachment == null) return null;

      StringBuilder ret = new StringBuilder(50);
      ret.append("image @");
      ret.append(attachment.getNumber());

      String width = getAttributeValueTrimmedToNull(img, "width");
      String height = getAttributeValueTrimmedToNull(img, "height");
      String border = getAttributeValueTrimmedToNull(img, "border");
      String alt = getAttributeValueTrimmedToNull(img, "alt");
      String align = getAttributeValueTrimmedToNull(img, "align");

      String disp = getAttributeValueTrimmedToNull(img, IMAGE_TOKEN_DISPLAY_ATTRIBUTE_NAME);
      String decoration = getAttributeValueTrimmedToNull(img, IMAGE_TOKEN_DECORATION_ATTRIBUTE_NAME);
      String disableAutoScale = getAttributeValueTrimmedToNull(img, IMAGE_TOKEN_DISABLE_AUTOSCALE_ATTRIBUTE_NAME);

      // The size part is written only when both width and height are present, and border is added
      // as a third part only then. For example, attachment 34 with width 100, height 50, border 1
      // and alt it's gives image @34 100x50x1 'it\'s'.
      if( width != null && height != null )
      {
         if (width.isEmpty()) width = "0";
         if (height.isEmpty()) height = "0";

         ret.append(' ');
         ret.append(width);
         ret.append('x');
         ret.append(height);
         if( StringUtils.isNotEmpty( border ) )
         {
            ret.append('x');
            ret.append(border);
         }
      }

      if( alt != null )
      {
         // Single quotes inside alt are backslash-escaped because the value is wrapped in single
         // quotes. The align, display, decoration and disableautoscale values below are appended
         // as they are.
         ret.append(" '");
         ret.append(StringUtil.findReplace(alt, "'", "\\'"));
         ret.append('\'');
      }

      if( align != null )
      {
         ret.append(' ');
         ret.append("align");
         ret.append("='");
         ret.append(align);
         ret.append('\'');
      }

      if( disp != null )
      {
         ret.append(' ');
         ret.append( "display" );
         ret.append( "='" );
         ret.append( disp );
         ret.append('\'');
      }

      if( decoration != null )
      {
         ret.append(' ');
         ret.append( "decoration" ) ;
         ret.append( "='" );
         ret.append( decoration );
         ret.append('\'');
      }

      if( disableAutoScale != null )
      {
         ret.append(' ');
         ret.append("disableautoscale");
         ret.append("='");
         ret.append(disableAutoScale);
         ret.append('\'');
      }
      return ret.toString();
   }

   private final IFileData getAttachment(final Tag img)
   {
      String srcUri = getAttributeValueTrimmedToNull(img, "src");
      if (StringUtils.isBlank(srcUri))
      {
         Debug.parser.println("Couldn't find the src of the image tag: ", img.toStringAsIs());
         return null;
      }
      // A cid: prefix in any case is dropped, so cid:part1 and CID:part1 both look up part1.
      srcUri = Strings.CI.removeStart(srcUri, "cid:");
      return getAttachment(srcUri);
   }

   private final IFileData getAttachment(String srcUri)
   {
      setUpSrcUri2Metadata();
      // Spellings are tried in order and the first one in the map wins. Null means no spelling
      // matched any attachment.
      for (String possibleUri : PossibleSourceUris.getInstance(srcUri))
      {
         IFileData matching = srcUri2Metadata.get(possibleUri);
         if (matching != null) return matching;
      }
      return null;
   }

   private final void setUpSrcUri2Metadata()
   {
      if (srcUri2Metadata == null) {
         srcUri2Metadata = new HashMap<>();
         for (IFileData attachmentMetadata : attachmentMetadataList) {
            String contentId = attachmentMetadata.getContentId();
            // Angle brackets are stripped only when both are present, so <part1> is stored as
            // part1, which matches a src of cid:part1 once getAttachment has dropped the prefix.
            if (Strings.CS.startsWith(contentId, "<") && Strings.CS.endsWith(contentId, ">")) {
               contentId = Strings.CS.removeEnd(Strings.CS.removeStart(contentId, "<"), ">");
            }
            if (StringUtils.isNotBlank(contentId)) {
               srcUri2Metadata.put(contentId, attachmentMetadata);
            }
            String contentLocation = attachmentMetadata.getContentLocation();
            // Content-Location becomes a second key for the same attachment unless it equals the
            // cleaned Content-ID. When two attachments share a key, the later one in the list
            // replaces the earlier.
            if (StringUtils.isNotBlank(contentLocation) && !Objects.equals(contentId, contentLocation)) {
               srcUri2Metadata.put(contentLocation, attachmentMetadata);
            }
         }
      }
   }
}
