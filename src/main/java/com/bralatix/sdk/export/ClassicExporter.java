package com.bralatix.sdk.export;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Exporter;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.ExportUtil;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Convenience class for exporter implementations that include functions for dealing with the logo image.
 * 
 */
@Deprecated
public abstract class ClassicExporter extends Exporter {

	public static final String SETTINGS_SDL_VARIABLE_NAME = "exportsettings";
	/**
	 * Splits a paper size such as "8.5x11in" into the "8.5x11" dimensions and the "in" units
	 * suffix.
	 */
	public static final Pattern PAPER_UNITS = Pattern.compile("(^[0-9.]+x[0-9.]+)(.+$)");
	/**
	 * Matches only a complete size with cm or in units, for example "21x29.7cm".
	 */
	public static final Pattern PAPER_SIZE = Pattern.compile("^[0-9.]+x[0-9.]+(cm|in)$");
	/**
	 * Splits off the first number, for example "8.5" and "x11in" from "8.5x11in".
	 */
	public static final Pattern PAPER_HEIGHT = Pattern.compile("(^[0-9.]+)(x.+$)");

	public ClassicExporter(Context context, Configuration config, GetProperty settings) {
		super(context, config, settings);
	}

	protected final int getDPISetting() {
		return ExportUtil.getDPISetting(settings);
	}

	/**
	 * 
	 * Convenience class for storing an image and its dimensions at the original pixel size, and once converted to be
	 * rendered at a certain pt size at a certain dpi.
	 * 
	 */
	protected static final class ScaledLogoImage implements GetProperty {

		private final Dimensions<Integer> pixelSize;
		private final Dimensions<Double> scaledSize;
		private final FileInfo imageFile;

		public static final ScaledLogoImage getInstance(FileInfo imageFile, Dimensions<Integer> pixelSize,
				Dimensions<Double> scaledSize) {
			return new ScaledLogoImage(imageFile, pixelSize, scaledSize);
		}

		private ScaledLogoImage(FileInfo imageFile, Dimensions<Integer> pixelSize, Dimensions<Double> scaledSize) {

			this.imageFile = imageFile;
			this.pixelSize = pixelSize;
			this.scaledSize = scaledSize;
		}

		public final int getWidthPixels() {
			return pixelSize.getWidth();
		}

		public final int getHeightPixels() {
			return pixelSize.getHeight();
		}

		public final double getWidth() {
			return scaledSize.getWidth();
		}

		public final double getHeight() {
			return scaledSize.getHeight();
		}

		public final String getWidthWithUnits(String defaultValue) {
			return getScaledSizeWithUnits(scaledSize.getWidth(), defaultValue);
		}

		public final String getHeightWithUnits(String defaultValue) {
			return getScaledSizeWithUnits(scaledSize.getHeight(), defaultValue);
		}

		/**
		 * A size of zero or less means the scaled size is unknown, so the caller's default is
		 * returned instead of a value like "0.0in".
		 */
		private final String getScaledSizeWithUnits(double size, String defaultValue) {
			if (size <= 0) {
				return defaultValue;
			} else {
				return size + scaledSize.getUnits().getAbbreviation();
			}
		}

		public final String getDataUrl() {
			return imageFile.getDataUrl();
		}

		public final String getUrl(TractionUrlGenerator urlgen) {
			return imageFile.getURL(urlgen);
		}

		/**
		 * Property names match getPropertyNames; any other name returns null.
		 */
		public final String getProperty(String name) {

			if ("width".equals(name)) {
				return String.valueOf(scaledSize.getWidth());
			} else if ("height".equals(name)) {
				return String.valueOf(scaledSize.getHeight());
			} else if ("units".equals(name)) {
				return scaledSize.getUnits().getAbbreviation();
			} else if ("url".equals(name)) {
				// With no URL generator the file builds its own URL.
				return getUrl(null);
			} else if ("dataurl".equals(name)) {
				return getDataUrl();
			} else if ("base64data".equals(name)) {
				return imageFile.getBase64();
			} else {
				return null;
			}
		}

		public final Set<String> getPropertyNames() {
			return ImmutableSet.of("width", "height", "units", "url", "dataurl", "base64data");
		}

		@Override
		public final String toString() {

			StringBuilder ret = new StringBuilder();
			ret.append(imageFile.getURL(null));
			ret.append(" ");
			ret.append(getWidthWithUnits("(?)"));
			ret.append("x");
			ret.append(getHeightWithUnits("(?)"));

			return ret.toString();
		}

	}

	/**
	 * 
	 * @param dpi
	 *            dpi setting to use to determine the rendering size of the image
	 * @param maxDimensions
	 *            maximum dimensions for the image
	 * @param imageFile
	 *            the image file
	 * @return the scaled dimensions, or null if the image could not be read
	 */
	protected final Dimensions<Double> getLogoImageScaledDimensions(int dpi, Dimensions<Integer> maxDimensions,
			FileInfo imageFile) {

		// The stream is closed by try-with-resources once the size has been read.
		try (InputStream imgStream = imageFile.getInputStream()) {

			// Marks the stream start with an unlimited read limit so the dimension reader can
			// reset and read again.
			imgStream.mark(Integer.MAX_VALUE);
			return getImageSizeDpi(imgStream, dpi, maxDimensions);

		} catch (IOException e) {
			Debug.logWarning(Debug.export, e,
					"Unable to determine the dimensions of the logo image file " + imageFile);
			return null;
		}
	}

	/**
	 * Returns the page's available area as a pixel count at 1000 dpi, so it can cap the logo
	 * before it is scaled to the real dpi.
	 */
	protected final Dimensions<Integer> getMaxDimensions() {

		ExportUtil.PageProperties paperSize = ExportUtil.getPageProperties(this);

		Dimensions<Double> available = paperSize.getAvailableDimensions();
		boolean useCM = (available.getUnits() == Dimensions.Units.CENTIMETERS);
		double width = available.getWidth();
		double height = available.getHeight();
		String pageOrient = SimpleProperties.loadString(settings, "paper_orientation", "portrait");
		// Landscape swaps width and height; any other value keeps portrait.
		if (pageOrient.equals("landscape")) {
			double tempWidth = width;
			width = height;
			height = tempWidth;
		}
		if (useCM) {
			// centimetres to inches
			height = height * 0.3937007874015748;
			width = width * 0.3937007874015748;
		}
		// available area in pixels at 1000 dpi
		return Dimensions.getInstanceInPixels((int) Math.floor(1000 * width), (int) Math.floor(1000 * height));
	}

	/**
	 * 
	 * @param scope
	 *            useful scope for the evaluation, such as the within-EC or within-document scope
	 */
	protected ScaledLogoImage saveLogoImage(Scope scope) {
		return saveLogoImage(scope, getDPISetting(), getMaxDimensions());
	}

	/**
	 * 
	 * @param scope
	 *            scope for evaluation
	 * @param dpi
	 *            dots per inch to use for the saved image
	 * @param maxDimensions
	 *            maximum dimensions for the saved image
	 */
	protected final ScaledLogoImage saveLogoImage(Scope scope, int dpi, Dimensions<Integer> maxDimensions) {

		Context context = scope.getContext();
		String logoImageFilePath = SimpleProperties.loadString(getSettings(), "logoimage");
		FileInfo imageFile = null;
		if (StringUtils.isNotBlank(logoImageFilePath)) {

			// A logo path that cannot be loaded is logged and treated as unset, so the project
			// default logo is used.
			try {
				imageFile = (FileInfo) context.getJournal().getFile(logoImageFilePath,
						scope.getCurrentJournalRequest());
			} catch (Exception e) {
				Debug.logWarning(Debug.export, e, "failed to load a logo image for " + logoImageFilePath);
			}
		}

		// Runs both when no logo path is set and when loading it failed.
		if (imageFile == null) {
			imageFile = context.getJournal().getJournalProperties().getDefaultProjectSettings().getLogo(context)
					.getImage().getImageFileInfo();
		}

		return saveLogoImage(scope, dpi, maxDimensions, imageFile);
	}

	/**
	 * Saves the logo image from the journal into scope variables, so our templates can use it.
	 * 
	 * @param scope
	 *            useful scope for the evaluation, such as the within-EC or within-document scope
	 * @param dpi
	 *            dots per inch setting to use to determine the rendering size of the image
	 * @param maxDimensions
	 *            page dimensions (available area) to use to determine if the logo needs to be scaled, and how much
	 * @param imageFile
	 *            the logo image file
	 * @return null if the image data could not be obtained, or the logo image with its scaled size
	 */
	protected final ScaledLogoImage saveLogoImage(Scope scope, int dpi, Dimensions<Integer> maxDimensions,
			FileInfo imageFile) {

		// Returns null before any scope variable is set, so templates never see half-set logo
		// variables.
		Dimensions<Double> scaledSize = getLogoImageScaledDimensions(dpi, maxDimensions, imageFile);
		if (scaledSize == null) {
			return null;
		}

		// map to a direct URL
		TractionUrl url = scope.getContext().getUrl().copy();
		// Mode 3 is passed to the copy, so the context's own URL keeps its settings.
		url.setFullyQualifyMode(3);
		String logoImagePath = imageFile.getDirectURL(url.getUrlGenerator());
		scope.setVariable("logoimage_path", logoImagePath);
		scope.setVariable("logoimage_filename", JavaFileUtil.stripPath(logoImagePath));

		// build the actual logo image object
		ScaledLogoImage logoImage = ScaledLogoImage.getInstance(imageFile,
				imageFile.getImage(scope.getCurrentJournalRequest()).getDimensions(), scaledSize);

		scope.setVariable("logoimage_data", imageFile.getBase64());
		scope.setVariable("logoimage_dimensions", logoImage);
		// The same object is stored under two names, "logoimage_dimensions" and "logoImage".
		scope.setVariable("logoImage", logoImage);

		return logoImage;
	}

	/**
	 * Determines the size of an image in inches at the specified dpi, after scaling its pixel dimensions to fit
	 * within the given maximum dimensions.
	 * 
	 * @param input
	 *            image input stream
	 * @param dpi
	 *            dpi (dot per inch)
	 * @param maxDimensions
	 *            maximum dimensions to consider for the image, it will not be sized any bigger than this and it may be
	 *            resized to stay within this size if it is too large
	 * @return the image size at the specified DPI, keeping its aspect ratio, in inches
	 * @throws IOException
	 */
	protected final Dimensions<Double> getImageSizeDpi(InputStream input, int dpi, Dimensions<Integer> maxDimensions)
			throws IOException {

		// Fits the pixel size inside maxDimensions before dpi is applied, after converting the
		// 1000-dpi cap to pixels at this dpi, so the cap is in pixels, not inches.
		Dimensions<Integer> dimensionsPx = ImageUtil.getScaledDimensions(ImageUtil.getDimensions(input),
				Dimensions.getInstanceInPixels((int) Math.floor(maxDimensions.getWidth() * (dpi / 1000.0)),
						(int) Math.floor(maxDimensions.getHeight() * (dpi / 1000.0))));

		// For example 1200 px at 300 dpi gives 4000, and dividing by 1000 below gives 4.0 inches.
		double imageWidth = dimensionsPx.getWidth() * (1000.0 / dpi);
		double imageHeight = dimensionsPx.getHeight() * (1000.0 / dpi);

		return Dimensions.getInstance(imageWidth / 1000.0, imageHeight / 1000.0, Dimensions.Units.INCHES);
	}
}
