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
import org.apache.commons.text.StringEscapeUtils;

import tsi.admin.ServerAdmin;
import tsi.rs.RsImageData;
import tsi.sdk.Context_;

/**
 * This class uses the
 * {@link #getImageTokenRapidSelectorFormatForAttachment(com.jaxo.jasp.element.Tag)}
 * method to post process the image {@code Tag}'s that reference attachments
 * so as to replace any references to images that were inserted to be displayed
 * 'inline' in the the HTML with the custom 'Image Token' syntax.
 */
public final class ImgXForm
{
	private static final String IMAGE_TOKEN_DISPLAY_ATTRIBUTE_NAME = "traction_image_display";
	private static final String IMAGE_TOKEN_DECORATION_ATTRIBUTE_NAME = "traction_image_decoration";
	private static final String IMAGE_TOKEN_DISABLE_AUTOSCALE_ATTRIBUTE_NAME = "traction_image_disableautoscale";

	/**
	 * A null list is treated as an empty list, so no tag will match any attachment.
	 */
	public static final ImgXForm getInstance(List<? extends IFileData> attachmentMetadataList)
	{
		if (attachmentMetadataList == null) {
			attachmentMetadataList = ImmutableList.of();
		}
		return new ImgXForm(attachmentMetadataList);
	}

	/**
	 * Fills in missing image dimensions from the actual image. If both were 0, the actual size is
	 * used, times scale unless scale is -1. If one side was given, the other is set to keep the
	 * aspect ratio: for a given width of 200 and an actual size of 800x600, the height becomes
	 * 150.
	 */
	public static final void setUpRsImageDataForImageToken (Context_ ctx, RsImageData rid, List<FileData> attachments)
	{
		if(rid.attach == null) return; // only applicable to attachments

		// A single nonzero side still goes on, because the other side must be derived.
		if(rid.width != 0 && rid.height != 0) return; // already set up

		int rw = rid.width;
		int rh = rid.height;

		if (determineActualImageSize(ctx, rid, attachments)) {
			// When no file info is found the size step returns true without setting anything, so a
			// side that was 0 can be used as a divisor below.
			if (rw == 0 && rh == 0) {
				if (rid.scale != -1d) {
					rid.width = (int) (rid.width * rid.scale);
					rid.height = (int) (rid.height * rid.scale);
				}
			} else if (rw == 0) {
				rid.width = (int) ((double) rh/rid.height*rid.width);
				rid.height = rh;
			} else {
				rid.height = (int) ((double) rw/rid.width*rid.height);
				rid.width = rw;
			}
		}
	}

	//The method returns true if the parameters width and height were filled
	public static final boolean determineActualImageSize (Context_ ctx, RsImageData rid, List<FileData> attachments)
	{
		try {
			// An entry of -1 marks an attachment on the current entry, found by number in the
			// given list.
			if(rid.attach.entry == -1) { // local attachment on current entry
				FileData target = getTargetAttachment(rid.attach.id, attachments);
				if (target == null) {
					Debug.logWarning (Debug.parser, new IllegalArgumentException(String.valueOf(rid.attach.id)),
									  "No such attachment on this entry with number "+rid.attach.id);

					return false;
				}

				return determineAttachedImageSize (ctx, rid, target);

			} else { // remote attachment
				return determineAttachedImageSize (ctx, rid, null); // retrieve attachment if necessary
			}
		} catch (Exception x) {
			Debug.logError(x,"Unable to determine the size of the attachment image " + rid);
		}

		return false;
	}

	private static final FileData getTargetAttachment(int attachmentNumber, List<FileData> attachments)
	{
		for (FileData attachment : attachments) {
			if (attachment.getNumber() == attachmentNumber) {
				return attachment;
			}
		}
		return null;
	}

	public static boolean determineAttachedImageSize(Context_ ctx, RsImageData rid, FileData fd)
	{
		FileInfo fileInfo = getFileInfo(ctx, rid, fd);
		// Reports success with rid left unchanged when no file info is found; callers must allow
		// for zero dimensions.
		if (fileInfo == null) return true;

		Dimensions<Integer> dimensions = ImageUtil.getDimensionsForImageFileInfo(fileInfo, null);
		if (dimensions.getWidth().intValue() < 0 || dimensions.getHeight().intValue() < 0) {
			return false;
		}
		rid.width = dimensions.getWidth().intValue();
		rid.height = dimensions.getHeight().intValue();

		return true;

	}

	private static final FileInfo getFileInfo(Context_ ctx, RsImageData rid, FileData fd)
	{
		if (fd != null) {
			return fd.getFileInfo(ctx);
		}

		// With no FileData, only an attachment on another entry can be fetched from the
		// repository.
		if(rid.attach == null || rid.attach.entry == -1) return null; // it has to be on another entry

		// the attachment is not on the current entry, so look it up in the repository
		TractionId attachmentId = Engine.atoms.getId(rid.attach);
		try {
			return attachmentStore().getAttachment(ctx.createCleanJournalRequest(), attachmentId);
		} catch (Exception e) {
			Debug.logWarning (Debug.file, e, "Failed to find an attachment for " + attachmentId);
		}
		return null;// something went wrong looking for the image on remote entries
	}

	private static final class PossibleSourceUris
		implements Iterable<String>
	{
		private final String srcUri;

		static final PossibleSourceUris getInstance(String srcUri)
		{
			return new PossibleSourceUris(srcUri);
		}

		private static final Stream<Supplier<String>> possibleSources(String uri)
		{
			return Stream.of(() -> uri, () -> UrlUtil.getUrlDecoded(uri));
		}

		private PossibleSourceUris(String srcUri)
		{
			this.srcUri = srcUri;
		}

		@Override
		public final String toString()
		{
			return "Try URIs for [" + srcUri + "]";
		}

		/**
		 * We will both look under the src that we have in the html tag and
		 * also under the same tag looking for URI escape sequences in place.
		 */
		@Override
		@Nonnull
		public final Iterator<String> iterator()
		{
			// Candidates come in this order: raw, URL-decoded, then HTML-unescaped and its
			// URL-decoded form, which are added only when unescaping changes the value. Suppliers
			// delay decoding until the candidate is reached.
			Stream<Supplier<String>> sources = possibleSources(srcUri);
			String unescapedSrcUri = StringEscapeUtils.unescapeHtml4(srcUri);
			if (!srcUri.equals(unescapedSrcUri)) {
				sources = Stream.concat(sources, possibleSources(unescapedSrcUri));
			}
			return sources.map(Supplier::get).iterator();
		}
	}

	/**
	 * Find the trimmed-to-null value of the (first case-insensitive match)
	 * attribute from the img tag
	 * @param img the image tag
	 * @param name the name
	 * @return trimmed to null
	 */
	private static final String getAttributeValueTrimmedToNull(Tag img,
							  String name)
	{
		Attr attr;
		if ((attr = getAttr(img, name)) == null) return null;
		return StringUtils.trimToNull(attr.getRawValue());
	}

	private static final Attr getAttr(Tag img,
							  String name)
	{
		Attlist attlist = img.getAttlist();
		if (attlist == null) return null;
		int count = attlist.getCount();
		for (int i = 0; i < count; i++) {
			Attr attr;
			// A name is compared ignoring case, and the first matching attribute wins.
			if (name.equalsIgnoreCase((attr = attlist.getAttr(i)).getName())) {
				return attr;
			}
		}
		return null;
	}

	private static final FileRepository attachmentStore(){
		return ServerAdmin.getJournalInfo().getFileRepository();
	}

	private final List<? extends IFileData> attachmentMetadataList;
	private Map<String, IFileData> srcUri2Metadata = null;

	private ImgXForm(List<? extends IFileData> attachmentMetadataList) {
		this.attachmentMetadataList = attachmentMetadataList;
	}

	/**
	 * Create an Image Token selector string for the {@link Tag} supplied if it
	 * looks like it references an attachment.  References to
	 * attachments are either a 'src' of 'cid:${ContentId}' or the
	 * attachment's content location.
	 *
	 * @param img the image tag
	 * @return the rapid selection format or null if
	 *	the img tag doesn't seem to reference an attachment
	 */

	public final String getImageTokenRapidSelectorFormatForAttachment(Tag img)
	{
		IFileData attachment;
		if ((attachment = this.getAttachment(img)) == null) return null;

		StringBuilder ret = new StringBuilder(50); // sb gets plenty long enough for this usage
		ret.append("image @").append(attachment.getNumber());

		String width = getAttributeValueTrimmedToNull(img, "width");
		String height = getAttributeValueTrimmedToNull(img, "height");
		String border = getAttributeValueTrimmedToNull(img, "border");
		String alt = getAttributeValueTrimmedToNull(img, "alt");
		String align = getAttributeValueTrimmedToNull(img, "align");
		String disp = getAttributeValueTrimmedToNull(img, IMAGE_TOKEN_DISPLAY_ATTRIBUTE_NAME);
		String decoration = getAttributeValueTrimmedToNull(img, IMAGE_TOKEN_DECORATION_ATTRIBUTE_NAME);
		String disableAutoScale = getAttributeValueTrimmedToNull(img, IMAGE_TOKEN_DISABLE_AUTOSCALE_ATTRIBUTE_NAME);
		// Values are trimmed to null, so both are already non-empty here and the "0" replacements
		// never apply.
		if ((width != null) && (height != null)) {
			if (width.isEmpty()) {
				width = "0";
			}
			if (height.isEmpty()) {
				height = "0";
			}
			ret.append(' ').append(width).append('x').append(height);
			if (StringUtils.isNotEmpty(border)) {
				ret.append('x').append(border);
			}
		}
		if ((alt != null)) {
			ret.append(" '").append(StringUtil.findReplace(alt, "'", "\\'")).append('\'');
		}
		if (align != null) {
			ret.append(' ').append("align").append("='").append(align).append('\'');
		}
		if (disp != null) {
			ret.append(' ').append("display").append("='").append(disp).append('\'');
		}
		if (decoration != null) {
			ret.append(' ').append("decoration").append("='").append(decoration).append('\'');
		}
		if (disableAutoScale != null) {
			ret.append(' ').append("disableautoscale").append("='").append(disableAutoScale).append('\'');
		}


		return ret.toString();
	}

	private final IFileData getAttachment(Tag img)
	{
		String srcUri = getAttributeValueTrimmedToNull(img, "src");
		if (StringUtils.isBlank(srcUri)) {
			Debug.parser.println("Couldn't find the src of the image tag: ", img.toStringAsIs());
			return null;
		}

		// A "cid:" prefix is removed, ignoring case, so content-id and content-location references
		// are looked up in one map.
		srcUri = StringUtils.removeStartIgnoreCase(srcUri, "cid:");
		return getAttachment(srcUri);
	}

	private final IFileData getAttachment(String srcUri)
	{
		setUpSrcUri2Metadata();

		for (String possibleUri : PossibleSourceUris.getInstance(srcUri)) {
			IFileData matching = srcUri2Metadata.get(possibleUri);
			if (matching != null) return matching;
		}

		return null;
	}

	private final void setUpSrcUri2Metadata()
	{
		// The map is built lazily, only once per instance. If two attachments share a key, the
		// later one wins.
		if (srcUri2Metadata == null) {
			srcUri2Metadata = new HashMap<>();
			for (IFileData attachmentMetadata : attachmentMetadataList) {
				String contentId = attachmentMetadata.getContentId();
				// Content IDs may be wrapped in angle brackets, as in a MIME header; the bare form
				// is the key that a cid: src would match.
				if (StringUtils.startsWith(contentId, "<") && StringUtils.endsWith(contentId, ">")) {
					contentId = StringUtils.removeEnd(StringUtils.removeStart(contentId, "<"), ">");
				}
				if (StringUtils.isNotBlank(contentId)) {
					srcUri2Metadata.put(contentId, attachmentMetadata);
				}

				String contentLocation = attachmentMetadata.getContentLocation();
				// Content location is a second key only when it is not blank and differs from the
				// content ID.
				if (StringUtils.isNotBlank(contentLocation) && !Objects.equals(contentId, contentLocation)) {
					srcUri2Metadata.put(contentLocation, attachmentMetadata);
				}
			}
		}
	}
}
