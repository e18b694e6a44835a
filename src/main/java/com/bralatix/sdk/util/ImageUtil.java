package com.bralatix.sdk.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.lang3.StringUtils;

import com.bralatix.sdk.file.FileInfo;
import com.google.common.collect.ImmutableSet;

/** Image helpers on javax.imageio: sizes, scaling, PNG versions, image file recognition. */
public class ImageUtil {

    /** The extensions of the images browsers show everywhere. */
    private static final Set<String> NORMAL_IMAGE_EXTENSIONS = ImmutableSet.of("gif", "jpg", "jpeg", "png");

    /** The extensions of all images the server accepts (e.g. as profile pictures or logos). */
    private static final Set<String> SUPPORTED_IMAGE_EXTENSIONS = ImmutableSet.of("gif", "jpg", "jpeg", "png", "bmp", "webp", "svg", "ico");

    public static final FileFilter NORMAL_IMAGE_FILE_EXTENSION_FILTER = JavaFileUtil.getFileFilterByExtension(NORMAL_IMAGE_EXTENSIONS);

    public static final FileFilter SUPPORTED_IMAGE_FILES_FILE_FILTER = JavaFileUtil.getFileFilterByExtension(SUPPORTED_IMAGE_EXTENSIONS);

    private static final Dimensions<Integer> UNKNOWN = Dimensions.getInvalidInstanceInPixels();

    /** The outcome of creating a scaled image version. */
    public static final class ImageCreationResult {

        public enum Status {
            SUCCESS,
            /** The target file existed already (another creator made it first). */
            ALREADY_EXISTS,
            FAILURE
        }

        private final Status status;
        private final Dimensions<Integer> dimensions;
        private final IOException error;

        private ImageCreationResult(final Status status, final Dimensions<Integer> dimensions, final IOException error) {
            this.status = status;
            this.dimensions = dimensions;
            this.error = error;
        }

        public final Status getStatus() {
            return status;
        }

        /** The dimensions of the created image (SUCCESS only). */
        public final Dimensions<Integer> dimensions() {
            return dimensions;
        }

        /** The failure (FAILURE only). */
        public final IOException error() {
            return error;
        }
    }

    // ---- HTML ----

    public static final String getImgWidthAttributeHtml(final int width) {
        return width > 0 ? " width=\"" + width + "\"" : "";
    }

    public static final String getImgHeightAttributeHtml(final int height) {
        return height > 0 ? " height=\"" + height + "\"" : "";
    }

    // ---- recognition ----

    public static final boolean isImageMimeType(final String mimeType) {
        return mimeType != null && mimeType.trim().toLowerCase(Locale.ROOT).startsWith("image/");
    }

    /** Whether the file extension is a supported image extension or the MIME type an image type. */
    public static final boolean isImage(final String fileExtension, final String mimeType) {
        return (fileExtension != null && SUPPORTED_IMAGE_EXTENSIONS.contains(fileExtension.toLowerCase(Locale.ROOT))) || isImageMimeType(mimeType);
    }

    /** The extension of the image format of the contents (e.g. "png"), or null if they are no image ImageIO can read. */
    public static final String getImageFileExtensionFromContents(final InputStream in) {
        try (InputStream input = in; ImageInputStream iis = ImageIO.createImageInputStream(input)) {
            if (iis == null) return null;
            final Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            final ImageReader reader = readers.next();
            try {
                final String[] suffixes = reader.getOriginatingProvider().getFileSuffixes();
                return suffixes != null && suffixes.length > 0 ? suffixes[0].toLowerCase(Locale.ROOT) : reader.getFormatName().toLowerCase(Locale.ROOT);
            } finally {
                reader.dispose();
            }
        } catch (final IOException e) {
            return null;
        }
    }

    /** The MIME type of the image file, from its contents or else from its name. */
    public static final String getMimetype(final File file) throws IOException {
        try (InputStream in = JavaFileUtil.getBufferedInputStream(file); ImageInputStream iis = ImageIO.createImageInputStream(in)) {
            final Iterator<ImageReader> readers = iis == null ? null : ImageIO.getImageReaders(iis);
            if (readers != null && readers.hasNext()) {
                final ImageReader reader = readers.next();
                final String[] types = reader.getOriginatingProvider().getMIMETypes();
                reader.dispose();
                if (types != null && types.length > 0) return types[0];
            }
        }
        return tsi.config.MimeTypeManager.getMimeType(file.getName());
    }

    // ---- sizes ----

    /** The pixel size of the image, read from its header; the invalid instance if it cannot be read. */
    public static final Dimensions<Integer> getDimensions(final InputStream in) throws IOException {
        try (ImageInputStream iis = ImageIO.createImageInputStream(in)) {
            if (iis == null) return UNKNOWN;
            final Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return UNKNOWN;
            final ImageReader reader = readers.next();
            try {
                reader.setInput(iis, true, true);
                return Dimensions.getInstanceInPixels(reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        }
    }

    /** {width, height} of the image in the stream ({-1, -1} if unknown); the file name is used in messages. */
    public static final int[] getImageSize(final String fileName, final InputStream in) throws IOException {
        final Dimensions<Integer> d = getDimensions(in);
        if (!d.hasAtLeastOneValidDimension()) {
            com.bralatix.sdk.util.log.Debug.usersetup.println("Could not read the image size of ", fileName);
        }
        return new int[] { d.getWidth(), d.getHeight() };
    }

    /** The pixel size of the file's image, or defaultDimensions (the invalid instance when null) if it cannot be read. */
    public static final Dimensions<Integer> getDimensionsForImageFileInfo(final FileInfo fileInfo, final Dimensions<Integer> defaultDimensions) {
        final Dimensions<Integer> fallback = defaultDimensions == null ? UNKNOWN : defaultDimensions;
        try (InputStream in = fileInfo.getInputStream()) {
            final Dimensions<Integer> d = getDimensions(in);
            return d.hasAtLeastOneValidDimension() ? d : fallback;
        } catch (final IOException | RuntimeException e) {
            return fallback;
        }
    }

    /**
     * The dimensions scaled down (keeping the aspect ratio) to fit within max; max may set only one dimension. Images
     * that fit, and a null or invalid max, give the dimensions unchanged.
     */
    public static final Dimensions<Integer> getScaledDimensions(final Dimensions<Integer> dimensions, final Dimensions<Integer> max) {
        if (dimensions == null || max == null || !max.hasAtLeastOneValidDimension() || !dimensions.isWidthValid() || !dimensions.isHeightValid()) {
            return dimensions;
        }
        final int[] scaled = new int[2];
        scale(new int[] { dimensions.getWidth(), dimensions.getHeight() },
              new int[] { max.isWidthValid() ? max.getWidth() : -1, max.isHeightValid() ? max.getHeight() : -1 }, scaled);
        return Dimensions.getInstanceInPixels(scaled[0], scaled[1]);
    }

    /**
     * Scales size {w, h} down to fit within max {w, h} (a non-positive max entry means no limit on that side), keeping the
     * aspect ratio; the result goes to scaled. A size that fits is kept.
     */
    public static final void scale(final int[] size, final int[] max, final int[] scaled) {
        double factor = 1.0;
        if (max[0] > 0 && size[0] > max[0]) factor = Math.min(factor, (double) max[0] / size[0]);
        if (max[1] > 0 && size[1] > max[1]) factor = Math.min(factor, (double) max[1] / size[1]);
        scaled[0] = Math.max(1, (int) Math.round(size[0] * factor));
        scaled[1] = Math.max(1, (int) Math.round(size[1] * factor));
    }

    // ---- scaled PNG versions ----

    /** Writes a PNG of the image scaled to fit within max; the result holds the new dimensions or the failure. */
    public static final ImageCreationResult createScaledPNG(final InputStream in, final OutputStream out, final Dimensions<Integer> max) {
        try {
            final BufferedImage source = ImageIO.read(in);
            if (source == null) throw new IOException("The image format is not supported");
            final Dimensions<Integer> d = getScaledDimensions(Dimensions.getInstanceInPixels(source.getWidth(), source.getHeight()), max);
            final BufferedImage target = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g = target.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.drawImage(source, 0, 0, d.getWidth(), d.getHeight(), null);
            } finally {
                g.dispose();
            }
            if (!ImageIO.write(target, "png", out)) throw new IOException("No PNG writer is available");
            return new ImageCreationResult(ImageCreationResult.Status.SUCCESS, d, null);
        } catch (final IOException e) {
            return new ImageCreationResult(ImageCreationResult.Status.FAILURE, null, e);
        } catch (final RuntimeException e) {
            return new ImageCreationResult(ImageCreationResult.Status.FAILURE, null, new IOException(e));
        }
    }

    /** Creates target as a scaled PNG of source; ALREADY_EXISTS if target exists already (it is left alone). */
    public static final ImageCreationResult createScaledPNG(final File source, final File target, final Dimensions<Integer> max) {
        try {
            Files.createFile(target.toPath());
        } catch (final FileAlreadyExistsException e) {
            return new ImageCreationResult(ImageCreationResult.Status.ALREADY_EXISTS, null, null);
        } catch (final IOException e) {
            return new ImageCreationResult(ImageCreationResult.Status.FAILURE, null, e);
        }
        ImageCreationResult result;
        try (InputStream in = JavaFileUtil.getBufferedInputStream(source); OutputStream out = JavaFileUtil.getBufferedOutputStream(target)) {
            result = createScaledPNG(in, out, max);
        } catch (final IOException e) {
            result = new ImageCreationResult(ImageCreationResult.Status.FAILURE, null, e);
        }
        if (result.getStatus() == ImageCreationResult.Status.FAILURE) target.delete();
        return result;
    }
}
