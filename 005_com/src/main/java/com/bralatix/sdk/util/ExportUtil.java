/*
 * Reads an exporter's settings into page geometry, header and footer text and logo images, and
 * publishes them as variables on a rendering Scope. Paper size, orientation and margins are parsed
 * afresh on each call to getPageProperties into an immutable PageProperties, from which the pixel
 * limits for images are derived. getModifiedJournalRequest stores those limits on a journal
 * request, and LogoImage takes its icon size limit from the request it is given. Header and footer
 * columns come from per-position settings whose bracketed directives such as [page] are
 * substituted from a HeaderFooterReplacements, then stored in the scope as header and footer. The
 * deprecated section keeps an older logo path that measures the image in thousandths of an inch
 * and writes several logoimage_* scope variables.
 */
package com.bralatix.sdk.util;

import static com.bralatix.sdk.props.PropNamespace.ns;
import static com.bralatix.sdk.props.SimpleProperties.loadDouble;
import static com.bralatix.sdk.props.SimpleProperties.loadString;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.Exporter;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ImageUtil.Dimensions;
import com.bralatix.sdk.util.ImageUtil.Units;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.SpecificEntryFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class ExportUtil {
	
	/**
	 * Blocks instantiation; every method here is static and the rest are nested types.
	 */
	private ExportUtil() {
	}

	/**
	 * Immutable page setup built by getPageProperties: dimensions are kept as parsed, and
	 * landscape is a flag applied later rather than a swap of width and height here.
	 */
	public static final class PageProperties {

		/**
		 * The paper dimensions in portrait orientation.
		 */
		private final Dimensions<Double> dimensions;
		
		/**
		 * Whether the page is in landscape orientation.
		 */
		private final boolean landscape;

		/**
		 * Margins are in the same units as dimensions, because Margins.getInstanceForPage receives
		 * the parsed units.
		 */
		private final Margins margins;
		
		private PageProperties(Dimensions<Double> dimensions, Margins margins, boolean landscape) {
			this.dimensions = dimensions;
			this.margins = margins;
			this.landscape = landscape;
		}

		public final Dimensions<Double> getDimensions() {
			return dimensions;
		}

		/**
		 * Gives the scope variable name that the stored width is published under; in landscape the
		 * stored width goes out as paperHeight. Example: 8.5x11in in landscape makes
		 * modifyScopeForPageLayout set paperHeight=8.5 and paperWidth=11.
		 */
		public final String getWidthName() {
			if (landscape) {
				return VAR_PAPER_HEIGHT;
			}
			return VAR_PAPER_WIDTH;
		}

		/**
		 * Counterpart of getWidthName; for either orientation the two return different names, so
		 * each variable is set once.
		 */
		public final String getHeightName() {
			if (landscape) {
				return VAR_PAPER_WIDTH;
			}
			return VAR_PAPER_HEIGHT;
		}

		/**
		 * The contents area of the page based on the paper size and margins.
		 */
		public final Dimensions<Double> getAvailableDimensions() {
			// Subtracts the margins in the paper's own units, with no orientation applied.
			// Example: 8.5x11in with 1.0 margins gives 6.5x9.0in; margins wider than the paper
			// give negative sizes, which pass through unchanged.
			return Dimensions.getInstance(
				dimensions.getWidth() - margins.left - margins.right,
				dimensions.getHeight() - margins.top - margins.bottom,
				dimensions.getUnits());
		}
		
		/**
		 * The contents area of the page based on the paper size and margins,
		 * converted to pixels using the image DPI setting.
		 */
		public final Dimensions<Integer> getAvailableDimensionsInPixels(Exporter exporter) {
			// Starts from the unrotated available area; orientation and unit conversion follow.
			final Dimensions<Double> dimensions = getAvailableDimensions();
			double height = dimensions.getHeight();
			double width = dimensions.getWidth();
			// Re-reads the orientation setting from the exporter rather than using the landscape
			// field; for properties built from the same exporter the two agree, and only the exact
			// value landscape swaps.
			if (SimpleProperties.loadString(exporter.getSettings(), PROP_NAME_PAPER_ORIENTATION, ORIENTATION_PROP_VALUE_PORTRAIT).equals(ORIENTATION_PROP_VALUE_LANDSCAPE)) {
				double tempWidth = width;
				width = height;
				height = tempWidth;
			}
			// Pixel math needs inches, so centimetres are scaled by CM2IN; any other unit is used
			// as it is.
			if (dimensions.getUnits() == Units.Centimeters) {
				width *= ExportUtil.CM2IN;
				height *= ExportUtil.CM2IN;
			}
			// Example: a 6.5x9.0in area at the default 72 dpi rounds to 468x648 pixels.
			final double dpi = ExportUtil.getImageDpiSetting(exporter);
			final int widthPx = (int)Math.round(dpi * width);
			final int heightPx = (int)Math.round(dpi * height);
			return Dimensions.getInstance(widthPx, heightPx, Units.Pixels);
		}

		@Override
		public final String toString() {
			// Debug text: dimensions, an optional landscape marker, then the margins.
			StringBuilder ret = new StringBuilder();
			ret.append(dimensions);
			if (landscape) {
				ret.append(" (landscape)");
			}
			ret.append(" ");
			ret.append(margins.toString());
			return ret.toString();
		}

		@Override
		public final boolean equals(Object other) {
			// Value equality over all three fields, matching hashCode; the instanceof test also
			// rejects null.
			if (!(other instanceof PageProperties)) {
				return false;
			}
			PageProperties otherPage = (PageProperties)other;
			if (dimensions.equals(otherPage.dimensions) &&
				landscape == otherPage.landscape &&
				margins.equals(otherPage.margins)) {
				return true;
			}
			return false;
		}
		
		@Override
		public final int hashCode() {
			return Objects.hash(dimensions, landscape, margins);
		}

	}

	/**
	 * Logo backed by an image file whose icon is sized from the journal request's maximum image
	 * size; the link and text are fixed.
	 */
	public static final class LogoImage implements Logo {
		
		public static final LogoImage getInstance(File imageFile, CJournalRequest jrequest) {
			// When the request comes from getModifiedJournalRequest, its limit is the available
			// page area in pixels, so the icon size is bounded by the content area.
			return new LogoImage(LogoImageIcon.getInstance(imageFile, jrequest.getImageMaxSize()));
		}

		private final Icon icon;

		private LogoImage(Icon icon) {
			this.icon = icon;
		}

		// Logo interface start

		@Override
		public final String getLink() {
			// Fixed link, the same for every image.
			return "/traction";
		}

		@Override
		public final String getText() {
			// No text; the logo consists of the image alone.
			return "";
		}

		@Override
		public final Icon getImage() {
			return icon;
		}

		// Logo interface end
		
		// Object overrides start

		@Override
		public final String toString() {
			// Debug text: the link, then the icon size in pixels as widthxheight.
			StringBuilder ret = new StringBuilder();
			ret.append(getLink());
			ret.append(" ");
			ret.append(icon.getWidth());
			ret.append("x");
			ret.append(icon.getHeight());
			return ret.toString();
		}

		@Override
		public final boolean equals(Object other) {
			// Accepts any Logo and compares only image and link; text plays no part.
			if (!(other instanceof Logo)) {
				return false;
			}
			Logo otherLogo = (Logo)other;
			if (getImage().equals(otherLogo.getImage()) &&
				getLink().equals(otherLogo.getLink())) {
				return true;
			}
			return false;
		}
		
		@Override
		public final int hashCode() {
			// Hashes the same two values that equals compares.
			return Objects.hash(getImage(), getLink());
		}

	}

	/**
	 * Icon that reports a precomputed display size and serves the file's data URL for image
	 * requests.
	 */
	public static class LogoImageIcon implements Icon {

		private final File file;
		private final int width;
		private final int height;

		public static final LogoImageIcon getInstance(File file, int[] maxsize) {
			// The size comes from File.computeIconSize and is read as width at index 0 and height
			// at index 1.
			final int[] sz = File.computeIconSize(maxsize, file);
			return new LogoImageIcon(file, sz[0], sz[1]);
		}

		private LogoImageIcon(File file, int width, int height) {
			this.file = file;
			this.width = width;
			this.height = height;
		}

		@Override
		public final String getImageURL(Context context) {
			// Ignores the context; the file's data URL serves as the image URL as well.
			return file.getDataUrl();
		}

		@Override
		public String getDataUrl() {
			return file.getDataUrl();
		}

		@Override
		public String getFilename() {
			return file.getFilename();
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public String getWidthHTML() {
			// Formats the stored size, not the file's own size, as HTML attributes via ImageUtil.
			return ImageUtil.getImgWidthAttributeHtml(width);
		}

		@Override
		public String getHeightHTML() {
			return ImageUtil.getImgHeightAttributeHtml(height);
		}
		
		
	}
	
	/**
	 * Page margins in the paper's units, each read from its own key under the margin namespace.
	 */
	private static final class Margins {

		private static final Margins getInstanceForPage(GetProperty settings, Units units) {
			// Defaults depend on the unit: 2.5 for centimetres, 1.0 for any other. Example: a
			// 21x29.7cm page with no margin settings keeps a 16x24.7cm content area.
			final double defaultMargin = units == Units.Centimeters ? 2.5 : 1.0;
			// Arguments go in left, right, top, bottom order to match the constructor, which
			// differs from the field order.
			return new Margins(
				loadDouble(settings, ns(PROP_NAMESPACE_MARGIN, "left"), defaultMargin),
				loadDouble(settings, ns(PROP_NAMESPACE_MARGIN, "right"), defaultMargin),
				loadDouble(settings, ns(PROP_NAMESPACE_MARGIN, "top"), defaultMargin),
				loadDouble(settings, ns(PROP_NAMESPACE_MARGIN, "bottom"), defaultMargin));
		}

		public final double top;
		public final double left;
		public final double bottom;
		public final double right;
		
		private Margins(double left, double right, double top, double bottom) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}
		
		@Override
		public final String toString() {
			// Debug text in the form [l: .., r: .., t: .., b: ..].
			StringBuilder ret = new StringBuilder();
			ret.append("[l: ");
			ret.append(left);
			ret.append(", r: ");
			ret.append(right);
			ret.append(", t: ");
			ret.append(top);
			ret.append(", b: ");
			ret.append(bottom);
			ret.append("]");
			return ret.toString();
		}

		@Override
		public final boolean equals(Object other) {
			// Exact double comparison on all four sides; margins loaded from identical settings
			// compare equal.
			if (!(other instanceof Margins)) {
				return false;
			}
			Margins otherMargins = (Margins)other;
			if (left == otherMargins.left &&
				right == otherMargins.right &&
				top == otherMargins.top &&
				bottom == otherMargins.bottom) {
				return true;
			}
			return false;
		}
		
		@Override
		public final int hashCode() {
			return Objects.hash(left, right, top, bottom);
		}

	}

	/**
	 * Holds the left, center, and right columns for a header or footer. All
	 * values are non-null.
	 */
	public static final class HeaderFooterColumns implements GetProperty {

		/**
		 * Column texts; never null, because the constructor starts them empty and set maps null to
		 * an empty string.
		 */
		private String left;
		private String center;
		private String right;
		
		private HeaderFooterColumns() {
			left = "";
			center = "";
			right = "";
		}
		
		/**
		 * Trims the value first, so whitespace-only input counts as empty in getCount. Each
		 * position returns from the switch, and a null position fails inside the switch itself.
		 */
		public final void set(HeaderFooterColumnPosition columnPosition, String columnValue) {
			if (columnValue == null) {
				columnValue = "";
			} else {
				columnValue = columnValue.trim();
			}
			switch (columnPosition) {
				case Left:
					left = columnValue;
					return;
				case Center:
					center = columnValue;
					return;
				case Right:
					right = columnValue;
					return;
			}
			throw new IllegalArgumentException();
		}
		
		@Override
		public final String getProperty(String name) {
			// Exposes the columns to templates by lowercase name: left, center and right give the
			// texts, count and empty give derived values as strings, and any other name gives
			// null. Example: only center set gives count "1" and empty "false".
			if (HeaderFooterColumnPosition.Left.name().toLowerCase().equals(name)) {
				return left;
			} else if (HeaderFooterColumnPosition.Center.name().toLowerCase().equals(name)) {
				return center;
			} else if (HeaderFooterColumnPosition.Right.name().toLowerCase().equals(name)) {
				return right;
			} else if ("count".equals(name)) {
				return String.valueOf(getCount());
			} else if ("empty".equals(name)) {
				return String.valueOf(isEmpty());
			}
			return null;
		}

		/**
		 * Counts the non-empty columns, so the result is between 0 and 3.
		 */
		public final int getCount() {
			int count = 0;
			if (left.length() > 0) {
				count++;
			}
			if (center.length() > 0) {
				count++;
			}
			if (right.length() > 0) {
				count++;
			}
			return count;
		}
		
		public final boolean isEmpty() {
			if (getCount() > 0) {
				return false;
			}
			return true;
		}
		
		@Override
		public final String toString() {
			// Debug text with each column in its own brackets.
			StringBuilder ret = new StringBuilder();
			ret.append("[");
			ret.append("[");
			ret.append(left);
			ret.append("]");
			ret.append("[");
			ret.append(center);
			ret.append("]");
			ret.append("[");
			ret.append(right);
			ret.append("]");
			return ret.toString();
		}
	
	}

	/**
	 * Whether to inject the header or the footer.
	 */
	public enum HeaderFooterType {

		Header,
		Footer;
		
		/**
		 * Settings prefix for this section's column formats, used by
		 * HeaderFooterColumnPosition.getFormattingString; any value other than Footer maps to
		 * header.
		 */
		public final String getSettingNamespace() {
			switch (this) {
				case Footer:
					return "footer";
				default:
					// Handles Header
					return "header";
			}
		}
		
		/**
		 * Scope variable name used by setHeadersAndFooters; for both values it equals the settings
		 * namespace.
		 */
		public final String getVariableName() {
			return name().toLowerCase();
		}
	}
	
	/**
	 * Which column to add the content to.
	 */
	public enum HeaderFooterColumnPosition {
		
		Left,
		Center,
		Right,
		;
		
		/**
		 * Returns an empty String if the property is not set. No trimming is performed.
		 */
		public final String getFormattingString(HeaderFooterType hf, Exporter exporter) {
			// The key is built by ns from the section namespace and the lowercase position name,
			// for example header with left.
			return loadString(exporter.getSettings(), ns(hf.getSettingNamespace(), name().toLowerCase()), "");
		}
		
	}

	/**
	 * Placeholders recognised inside header and footer formats, each written as its text in square
	 * brackets, such as [page] or [pages].
	 */
	private enum HeaderFooterIncludeDirective {

		Copyright("copyright"),
		PageNumber("page"),
		PageCount("pages"),
		LogoImage("logo"),
		Author("author"),
		Title("title"),
		Date("date"),
		;
		
		private final Pattern pattern;

		private HeaderFooterIncludeDirective(String patternText) {
			// Pattern.quote makes the brackets literal; unquoted, [page] would be a character
			// class matching any one of p, a, g or e.
			this.pattern = Pattern.compile(Pattern.quote("[" + patternText + "]"));
		}
		
		public final Pattern getPattern() {
			return pattern;
		}

		/**
		 * The replacement text for this directive; an empty String instead of null.
		 */
		public final String getReplacementText(HeaderFooterReplacements replacements) {
			// defaultString turns a null replacement into empty text, so an unset value simply
			// erases its placeholder.
			return StringUtils.defaultString(getReplacementTextRaw(replacements));
		}

		/**
		 * Each current constant has its own case, reading the matching accessor.
		 */
		private final String getReplacementTextRaw(HeaderFooterReplacements replacements) {
			switch (this) {
				case Copyright: return replacements.getCopyright();
				case PageNumber: return replacements.getPageNumber();
				case PageCount: return replacements.getPageCount();
				case LogoImage: return replacements.getLogoImage();
				case Author: return replacements.getAuthor();
				case Title: return replacements.getTitle();
				case Date: return replacements.getDate();
				default: return "";
			}
		}

	}
	
	/**
	 * Converts centimeters to inches.
	 */
	public static final double CM2IN = 0.3937007874015748;
	
	/**
	 * Inverse of CM2IN, which equals 1/2.54.
	 */
	public static final double IN2CM = 2.54;
	
	/**
	 * Example: 8.5x11in
	 */
	private static final String PROP_NAME_PAPER_SIZE = "paper_size";
	
	/**
	 * Namespace that Margins combines through ns with left, right, top and bottom.
	 */
	private static final String PROP_NAMESPACE_MARGIN = "margin";
	
	/**
	 * Only the exact value landscape switches orientation; anything else, including a missing
	 * setting, is portrait.
	 */
	private static final String PROP_NAME_PAPER_ORIENTATION = "paper_orientation";
	
	/**
	 * Read by getImageDpiSetting; missing, zero or negative values fall back to 72.
	 */
	private static final String PROP_NAME_IMAGE_DPI = "image_dpi";
	
	/**
	 * Defaults to true in getIncludeLinksSetting.
	 */
	private static final String PROP_NAME_INCLUDE_LINKS = "includelinks";

	/**
	 * Property for the path to the logo image file for the journal.	 
	 */
	private static final String PROP_NAME_LOGO_IMAGE_FILE_PATH = "logoimage";
	
	private static final String ORIENTATION_PROP_VALUE_PORTRAIT = "portrait";
	private static final String ORIENTATION_PROP_VALUE_LANDSCAPE = "landscape";
	
	/**
	 * Scope variable names set by both modifyScopeForInitialRendering and
	 * modifyScopeForPageLayout.
	 */
	private static final String VAR_EXPORT_ENTRIES = "export.entries";
	private static final String VAR_EXPORT_TOC_ENTRIES = "export.toc.entries";
	private static final String VAR_EXPORT_SETTINGS = "export.settings";

	/**
	 * Which of these receives the stored width depends on orientation; see
	 * PageProperties.getWidthName.
	 */
	private static final String VAR_PAPER_WIDTH = "paperWidth";
	private static final String VAR_PAPER_HEIGHT = "paperHeight";

	private static final String VAR_PAPER_DIMENSION_UNITS = "units";

	/**
	 * Matches width, x, height, then any unit text, as in 8.5x11in or 21x29.7cm; the digit classes
	 * allow several dots, so a value like 1.2.3 can match and is left to the number conversion.
	 */
	private static final Pattern PAPER_DIMENSIONS = Pattern.compile("^([0-9\\.]+)x([0-9\\.]+)(.+)$");

	@Deprecated
	public static final Pattern PAPER_WIDTH = Pattern.compile("(^[0-9\\.]+x)([0-9\\.]+)(.+$)");
	@Deprecated
	public static final Pattern PAPER_UNITS = Pattern.compile("(^[0-9\\.]+x[0-9\\.]+)(.+$)");
	@Deprecated
	public static final Pattern PAPER_HEIGHT = Pattern.compile("(^[0-9\\.]+)(x.+$)");
	
	//---------------------------------------------------------------------------
	// Part I: Properties for exports.
	//---------------------------------------------------------------------------

	public final static int getImageDpiSetting(Exporter exporter) {
		// -1 marks a missing setting; it and any other non-positive value become 72, so scaling
		// never uses a zero or negative dpi.
		int dpi = SimpleProperties.loadInt(
			exporter.getSettings(),
			ExportUtil.PROP_NAME_IMAGE_DPI,
			-1);
		if (dpi <= 0) {
			dpi = 72;
		}
		return dpi;
	}
	
	public final static Dimensions<Integer> getAvailablePageDimensionsInPixels(Exporter exporter) {
		// Parses the page properties afresh, then converts the available area to pixels.
		return getPageProperties(exporter).getAvailableDimensionsInPixels(exporter);
	}
	
	public final static boolean getIncludeLinksSetting(GetProperty settings) {
		return SimpleProperties.loadBoolean(
			settings,
			ExportUtil.PROP_NAME_INCLUDE_LINKS,
			true);
	}
	
	/**
	 * Uses a default logo if none is set.
	 */
	public final static Logo getLogoImage(Exporter exporter) {
		// Defaults to the journal's project logo file path with a leading slash added.
		final Context context = exporter.getContext();
		String logoImageFilePath = SimpleProperties.loadString(
			exporter.getSettings(),
			ExportUtil.PROP_NAME_LOGO_IMAGE_FILE_PATH,
			"/" + context.getJournal().getJournalProperties().getDefaultProjectSettings().getLogoFilePath());
		if (logoImageFilePath == null) {
			Debug.export.println("No logo image selected for this export operation?");
			return null;
		}
		// LogoImage takes its icon size limit from this request.
		final CJournalRequest jrequest = exporter.getModifiedJournalRequest();
		// Any failure to find or size the file is logged and yields null, so callers must handle a
		// missing logo.
		try {
			return LogoImage.getInstance(context.getJournal().getFile(logoImageFilePath, jrequest), jrequest);
		} catch (Exception e) {
			Debug.export.printStackTrace(e);
			return null;
		}
	}
	
	//---------------------------------------------------------------------------
	// Part III: Export execution settings.
	//---------------------------------------------------------------------------
	
	public final static JournalRequest getModifiedJournalRequest(Exporter exporter) {
		// Starts from a copy of the context's default request, then turns off search, uses a
		// specific entry format and volume 'c', and applies the exporter's renderer only when one
		// is given.
		final Context context = exporter.getContext();
		JournalRequest jreq = context.getDefaultJournalRequest().copy();
		jreq.setSearchActive(false);
		jreq.setEntryFormat(new SpecificEntryFormat());
		jreq.setVolume('c');
		final String renderer = exporter.getRenderer();
		if (renderer != null) {
			jreq.setRenderer(renderer);
		}
		// Caps images at the available page area in pixels; the exporter's own hook runs after
		// this, so it sees every setting above and can change any of them.
		jreq.setImageMaxSize(getAvailablePageDimensionsInPixels(exporter).asIntArray());
		exporter.modifyJournalRequest(jreq);
		return jreq;
	}
	
	//---------------------------------------------------------------------------
	// Part IV: Scope utilities.
	//---------------------------------------------------------------------------

	public final static void modifyScopeForInitialRendering(Scope scope, Exporter exporter) {
		// Installs the exporter's request first, then the entries, the table-of-contents subset
		// and the settings; the exporter's hook runs last so it can replace any of these.
		scope.setCurrentJournalRequest(exporter.getModifiedJournalRequest());
		final EntrySet entries = exporter.getEntries();
		scope.setVariable(ExportUtil.VAR_EXPORT_ENTRIES, entries);
		scope.setVariable(ExportUtil.VAR_EXPORT_TOC_ENTRIES, getTocEntrySet(entries));
		scope.setVariable(ExportUtil.VAR_EXPORT_SETTINGS, exporter.getSettings());
		exporter.modifyScopeForInitialRendering(scope);
	}
	
	/**
	 * All entries of the given set except separators.
	 */
	private final static EntrySet getTocEntrySet(EntrySet entries) {
		// Gets an entry set from the journal for the same request as the input, then adds each
		// entry that is not a separator.
		final EntrySet tocEntries = entries.getJournalRequest().getContext().getJournal().getEntrySet(entries.getJournalRequest());
		final EntryIterator iter = entries.getAllEntries();
		while (iter.hasNext()) {
			final Entry entry = iter.next();
			if (!entry.isSeparator()) {
				tocEntries.add(entry);
			}
		}
		return tocEntries;
	}
	
	public final static GetProperty getExportSettings(Scope scope) {
		// Reads the value stored by either scope setup method; anything other than a GetProperty
		// under that name fails the cast.
		return (GetProperty)scope.getVariable(ExportUtil.VAR_EXPORT_SETTINGS);
	}
	
	public final static void modifyScopeForPageLayout(Exporter exporter, Scope scope) {
		// Sets the same three variables as initial rendering, without changing the journal request
		// or calling the exporter hook, and then adds page size and units.
		final EntrySet entries = exporter.getEntries();
		scope.setVariable(ExportUtil.VAR_EXPORT_ENTRIES, entries);
		scope.setVariable(ExportUtil.VAR_EXPORT_TOC_ENTRIES, getTocEntrySet(entries));
		scope.setVariable(ExportUtil.VAR_EXPORT_SETTINGS, exporter.getSettings());
		// Width and height go out under orientation-dependent names, and units as the unit's
		// abbreviation.
		final PageProperties pageProps = getPageProperties(exporter);
		scope.setVariable(
			pageProps.getWidthName(),
			pageProps.getDimensions().getWidth().doubleValue());
		scope.setVariable(
			pageProps.getHeightName(),
			pageProps.getDimensions().getHeight().doubleValue());
		scope.setVariable(
			ExportUtil.VAR_PAPER_DIMENSION_UNITS,
			pageProps.getDimensions().getUnits().getAbbreviation());
	}
	
	//---------------------------------------------------------------------------
	// Part V: Export settings.
	//---------------------------------------------------------------------------
	
	public final static PageProperties getPageProperties(Exporter exporter) {
		return getPageProperties(exporter.getSettings());
	}
	
	private final static PageProperties getPageProperties(GetProperty settings) {
		// Zero sizes and null units mark a spec that has not parsed; any of them left in that
		// state triggers the default below.
		double paperWidth = 0;
		double paperHeight = 0;
		Units units = null;
		final String paperSizeSpec = loadString(settings, ExportUtil.PROP_NAME_PAPER_SIZE, "");
		try {
			final Matcher dimensionsMatcher = ExportUtil.PAPER_DIMENSIONS.matcher(paperSizeSpec);
			// The spec must match the whole pattern; one that does not match leaves the markers in
			// place.
			if (dimensionsMatcher.matches()) {
				paperWidth = NativeTypeConversion.stringToDouble(dimensionsMatcher.group(1), 0);
				paperHeight = NativeTypeConversion.stringToDouble(dimensionsMatcher.group(2), 0);
				// Units are lowercased before lookup, so IN and in reach fromAbbreviation as the
				// same text.
				units = Units.fromAbbreviation(dimensionsMatcher.group(3).toLowerCase());
			}
		} catch (RuntimeException e) {
			paperWidth = 0;
			paperHeight = 0;
			Debug.logWarning(Debug.export, e, "Unable to process paper size specification '" + paperSizeSpec + "'");
		}
		// Falls back to 8.5x11 inches when either size is non-positive or the units are unknown.
		// Example: "0x11in" and "A4" both give 8.5x11in.
		if (paperWidth <= 0 || paperHeight <= 0 || units == null) {
			paperWidth = 8.5;
			paperHeight = 11;
			units = Units.Inches;
		}
		final boolean landscape;
		// Same orientation test as elsewhere: only the exact value landscape counts.
		if (loadString(settings, ExportUtil.PROP_NAME_PAPER_ORIENTATION, ORIENTATION_PROP_VALUE_PORTRAIT).equals(ORIENTATION_PROP_VALUE_LANDSCAPE)) {
			landscape = true;
		} else {
			landscape = false;
		}
		final Dimensions<Double> dimensions = Dimensions.getInstance(paperWidth, paperHeight, units);
		// Margin defaults follow the final units, so the letter-size fallback gets 1.0-inch
		// margins.
		final Margins margins = Margins.getInstanceForPage(settings, units);
		return new PageProperties(dimensions, margins, landscape);
	}
		
	public final static EntrySet getExportTargets(Context context, CJournalRequest jrequest) {
		// Builds an entry set for the request and adds the target ids taken from the URL.
		final EntrySet entries = context.getJournal().getEntrySet(jrequest);
		entries.add(getExportTargetIds(context));
		return entries;
	}

	/**
	 * Return either the selected entries or the collection of entries.
	 */
	private final static TractionId[] getExportTargetIds(Context context) {
		// Explicit target ids in the URL take precedence; otherwise a collection parameter names
		// one of the user's collections. No parameter or an unknown collection gives an empty
		// array, never null.
		final TractionId[] targetIds = context.getUrl().getTargetIds();
		if (targetIds != null) {
			return targetIds;
		} else {
			final String collectionTitle = context.getUrl().getParameter("collection");
			if (collectionTitle != null) {
				final IdCollectionSet collections = context.getUser().getIdCollections(context);
				final CIdCollection collection = collections.getCollection(collectionTitle);
				if (collection != null) {
					return collection.getTractionIds();
				}
			}
		}
		return new TractionId[]{};
	}

	public final static Map<HeaderFooterType, HeaderFooterColumns> setHeadersAndFooters(Scope scope, Exporter exporter) {
		// Null replacements from the exporter mean no headers or footers, and the scope is left
		// unchanged; otherwise each section is stored under header or footer.
		final Map<HeaderFooterType, HeaderFooterColumns> cols = getHeadersAndFooters(exporter, exporter.getHeadersAndFooters(scope.getContext()));
		if (cols == null) {
			return null;
		}
		for (Map.Entry<HeaderFooterType, HeaderFooterColumns> entry : cols.entrySet()) {
			scope.setVariable(entry.getKey().getVariableName(), entry.getValue());
		}
		return cols;
	}

	public final static Map<HeaderFooterType, HeaderFooterColumns> getHeadersAndFooters(Exporter exporter, HeaderFooterReplacements headerFooter) {
		// Without replacement values no substitution is possible, so null is returned rather than
		// unsubstituted columns.
		if (headerFooter == null) {
			return null;
		}
		// EnumMap iterates Header before Footer and gets an entry for each type, even when all its
		// columns are empty.
		final Map<HeaderFooterType, HeaderFooterColumns> ret = new EnumMap<HeaderFooterType, HeaderFooterColumns>(HeaderFooterType.class);
		for (HeaderFooterType hf : EnumSet.allOf(HeaderFooterType.class)) {
			final HeaderFooterColumns columns = new HeaderFooterColumns();
			for (HeaderFooterColumnPosition columnPosition : EnumSet.allOf(HeaderFooterColumnPosition.class)) {
				// Trimmed before substitution; an empty column skips the directive loop entirely.
				String value = columnPosition.getFormattingString(hf, exporter).trim();
				if (value.length() > 0) {
					// Directives are replaced in declaration order using quoteReplacement, so $ or
					// \ in a value stays literal. Example: "Page [page] of [pages]" with page 3
					// and count 10 becomes "Page 3 of 10". A replacement holding a later
					// directive, such as a title containing [date], is expanded again.
					for (HeaderFooterIncludeDirective placeholder : EnumSet.allOf(HeaderFooterIncludeDirective.class)) {
						value = placeholder.getPattern().matcher(value).replaceAll(Matcher.quoteReplacement(placeholder.getReplacementText(headerFooter)));
					}
				}
				// set trims once more and stores the result in its column.
				columns.set(columnPosition, value);
			}
			ret.put(hf, columns);
		}
		return ret;
	}
	
	public final static boolean containsLogoReference(HeaderFooterType type, Exporter exporter) {
		// Concatenates the three trimmed columns of the section and searches them for [logo],
		// before any substitution takes place.
		final StringBuilder ret = new StringBuilder();
		for (HeaderFooterColumnPosition columnPosition : EnumSet.allOf(HeaderFooterColumnPosition.class)) {
			ret.append(
				columnPosition.getFormattingString(type, exporter).trim()
			);
		}
		return HeaderFooterIncludeDirective.LogoImage.getPattern().matcher(ret.toString()).find();
	}

	/**
	 * Builds a fixed set of replacement values; nulls are allowed and become empty text on
	 * substitution.
	 */
	public static final HeaderFooterReplacements getStaticHeaderFooterReplacements(String copyright, String pageNumber,
			String pageCount, String logoImage, String author, String title, String date) {
		return new StaticHeaderFooterReplacements(copyright, pageNumber, pageCount, logoImage, author, title, date);
	}

	/**
	 * Holds the values as given and returns them unchanged on each call.
	 */
	private static final class StaticHeaderFooterReplacements implements HeaderFooterReplacements {

		private final String copyright;
		private final String pageNumber;
		private final String pageCount;
		private final String logoImage;
		private final String author;
		private final String title;
		private final String date;

		private StaticHeaderFooterReplacements(String copyright, String pageNumber, String pageCount, String logoImage,
				String author, String title, String date) {
			this.copyright = copyright;
			this.pageNumber = pageNumber;
			this.pageCount = pageCount;
			this.logoImage = logoImage;
			this.author = author;
			this.title = title;
			this.date = date;
		}

		@Override
		public final String getCopyright() {
			return copyright;
		}

		@Override
		public final String getPageNumber() {
			return pageNumber;
		}

		@Override
		public final String getPageCount() {
			return pageCount;
		}

		@Override
		public final String getLogoImage() {
			return logoImage;
		}

		@Override
		public final String getAuthor() {
			return author;
		}

		@Override
		public final String getTitle() {
			return title;
		}

		@Override
		public final String getDate() {
			return date;
		}

	}

	//---------------------------------------------------------------------------
	// Legacy
	//---------------------------------------------------------------------------
	
	@Deprecated
	public final static String SETTINGS_SDL_VARIABLE_NAME = "exportsettings";

	/**
	 * Legacy form accepting only cm or in as units, unlike PAPER_DIMENSIONS.
	 */
	@Deprecated
	public final static Pattern PAPER_SIZE = Pattern.compile("^[0-9\\.]+x[0-9\\.]+(cm|in)$");
	
	/**
	 * @deprecated Use getImageDpiSetting() with exporter.
	 */
	@Deprecated
	public static final String IMAGE_DPI_PROPERTY_NAME = "image_dpi";

	/**
	 * @deprecated Use getImageDpiSetting() with exporter.
	 */
	@Deprecated
	public final static int getDPISetting(GetProperty settings) {
		// Same rule as getImageDpiSetting but on raw settings: missing or non-positive values give
		// 72.
		int dpi = SimpleProperties.loadInt(
			settings,
			ExportUtil.IMAGE_DPI_PROPERTY_NAME,
			-1);
		if (dpi <= 0) {
			dpi = 72;
		}
		return dpi;
	}
	
	
	/**
	 * @deprecated Use LogoImage instead.
	 */
	@Deprecated
	public final static class ScaledLogoImage implements GetProperty {
		
		public static final ScaledLogoImage getInstance(File imageFile, Dimensions<Integer> pixelSize, Dimensions<Double> scaledSize) {
			return new ScaledLogoImage(imageFile, pixelSize, scaledSize);
		}

		/**
		 * pixelSize comes from the image as loaded; scaledSize is the printed size, in inches when
		 * built by saveLogoImage.
		 */
		private final File imageFile;
		private final Dimensions<Integer> pixelSize;
		private final Dimensions<Double> scaledSize;

		private ScaledLogoImage(File imageFile, Dimensions<Integer> pixelSize, Dimensions<Double> scaledSize) {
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
		 * The size with the unit abbreviation appended to it if higher than 0.
		 */
		private final String getScaledSizeWithUnits(double size, String defaultValue) {
			// Non-positive sizes give defaultValue. Example: width 1.5 gives "1.5" followed by the
			// unit abbreviation, while width 0 gives defaultValue.
			if (size <= 0) {
				return defaultValue;
			}
			return String.valueOf(size) + scaledSize.getUnits().getAbbreviation();
		}
				
		public final String getDataUrl() {
			return imageFile.getDataUrl();
		}
	
		public final String getUrl(TractionUrlGenerator urlgen) {
			return imageFile.getURL(urlgen);
		}
		
		// GetProperty implementation start

		@Override
		public final String getProperty(String name) {
			// Template access by name; url passes a null generator to File.getURL, and any unknown
			// name gives null.
			if ("width".equals(name)) {
				return String.valueOf(scaledSize.getWidth());
			} else if ("height".equals(name)) {
				return String.valueOf(scaledSize.getHeight());
			} else if ("units".equals(name)) {
				return scaledSize.getUnits().getAbbreviation();
			} else if ("url".equals(name)) {
				return getUrl(null);
			} else if ("dataurl".equals(name)) {
				return getDataUrl();
			} else if ("base64data".equals(name)) {
				return imageFile.getBase64();
			}
			return null;
		}
		
		// GetProperty implementation end

		@Override
		public final String toString() {
			// Shows "(?)" for a width or height that is zero or negative.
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
	 * @return The preferred dimensions in inches based on the DPI setting and
	 * the size of the original image, or null if the image's size cannot be
	 * determined.
	 */
	@Deprecated
	private final static Dimensions<Double> getLogoImageScaledDimensions(int dpi, int[] maxDimensions, File imageFile) {
		InputStream imgStream = null;
		try {
			imgStream = imageFile.getInputStream();
			// Marks the start with the largest read limit, so the stream can be reset to the
			// beginning after it has been read.
			imgStream.mark(Integer.MAX_VALUE);
			// The scaled size comes back in thousandths of an inch.
			final int[] dpiScaledDimensions = ImageUtil.getImageSizeDpi(imageFile.getFilename(), imgStream, dpi, maxDimensions);
			// A null result means the image could not be sized, and the caller receives null as
			// well.
			if (dpiScaledDimensions == null) {
				return null;
			}
			// Example: 1500 and 750 thousandths become 1.5x0.75 inches.
			return Dimensions.getInstance(dpiScaledDimensions[0] / 1000.0, dpiScaledDimensions[1] / 1000.0, Units.Inches);
		} catch (IOException e) {
			Debug.logWarning(Debug.export, e, "Unable to determine the dimensions of the logo image file " + imageFile);
			return null;
		} finally {
			// Runs on every path, including the early returns and the IOException branch.
			FileUtil.close(imgStream);
		}
	}

	/**
	 * @deprecated Use getAvailablePageDimensionsInPixels(Exporter) instead.
	 * Returns the available page width and height in thousandths of an inch.
	 */
	@Deprecated
	public final static int[] getMaxDimensions(GetProperty settings) {
		// Same steps as getAvailableDimensionsInPixels, but the result is in thousandths of an
		// inch and floored. Example: 8.5x11in with 1-inch margins in portrait gives 6500x9000.
		final PageProperties paperSize = getPageProperties(settings);
		final Dimensions<Double> available = paperSize.getAvailableDimensions();
		final boolean useCM = available.getUnits() == Units.Centimeters;
		double width = available.getWidth();
		double height = available.getHeight();
		// Only the exact value landscape swaps width and height.
		if (SimpleProperties.loadString(settings, ExportUtil.PROP_NAME_PAPER_ORIENTATION, ORIENTATION_PROP_VALUE_PORTRAIT).equals(ORIENTATION_PROP_VALUE_LANDSCAPE)) {
			double tempWidth = width;
			width = height;
			height = tempWidth;
		}
		if (useCM) {
			height *= CM2IN;
			width *= CM2IN;
		}
		return new int[]{
			 (int)Math.floor(width * 1000),
			 (int)Math.floor(height * 1000)};
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public final static ScaledLogoImage saveLogoImage(GetProperty settings, Scope scope) {
		// Derives dpi and size limits from the settings, then delegates to the four-argument
		// overload.
		return saveLogoImage(settings, scope, getDPISetting(settings), getMaxDimensions(settings));
	}
	
	/**
	 * @deprecated Call LogoImage.getInstance() instead.
	 */
	@Deprecated
	public final static ScaledLogoImage saveLogoImage(GetProperty settings, Scope scope, int dpi, int[] maxDimensions) {
		// Same default path rule as getLogoImage, but the file is resolved against the scope's
		// current journal request.
		final Context context = scope.getContext();
		String logoImageFilePath = SimpleProperties.loadString(
			settings,
			ExportUtil.PROP_NAME_LOGO_IMAGE_FILE_PATH,
			"/" + context.getJournal().getJournalProperties().getDefaultProjectSettings().getLogoFilePath());
		if (logoImageFilePath == null) {
			Debug.export.println("No logo image selected for this export operation?");
			return null;
		}
		// Any failure is logged and yields null.
		try {
			final File file = context.getJournal().getFile(logoImageFilePath, scope.getCurrentJournalRequest());
			return saveLogoImage(scope, dpi, maxDimensions, file);
		} catch (Exception e) {
			Debug.export.printStackTrace(e);
			return null;
		}
	}
	
	/**
	 * @deprecated Use LogoImage.getInstance() for logo images for HTML content.
	 * Use getLogoImage() for a more simple convenience method to get a logo
	 * image for any type of export.
	 */
	@Deprecated
	public final static ScaledLogoImage saveLogoImage(Scope scope, int dpi, int[] maxDimensions, File imageFile) {
		// Returns before touching the scope when the image cannot be sized, so no logoimage_*
		// variables are set in that case.
		final Dimensions<Double> scaledSize = getLogoImageScaledDimensions(dpi, maxDimensions, imageFile);
		if (scaledSize == null) {
			return null;
		}
		// The path is passed through FileUtil.platformIndependentPath before being published;
		// logoimage_filename is FileUtil.stripPath applied to that result.
		String logoImagePath = imageFile.getLocalPath(false);
		logoImagePath = FileUtil.platformIndependentPath(logoImagePath);
		scope.setVariable("logoimage_path", logoImagePath);
		scope.setVariable("logoimage_filename", FileUtil.stripPath(logoImagePath));
		// The same ScaledLogoImage is published under both logoimage_dimensions and logoImage,
		// alongside the base64 file data.
		final ScaledLogoImage logoImage = ScaledLogoImage.getInstance(imageFile, Dimensions.getInstance(imageFile.getImage(scope.getCurrentJournalRequest())), scaledSize);
		scope.setVariable("logoimage_data", imageFile.getBase64());
		scope.setVariable("logoimage_dimensions", logoImage);
		scope.setVariable("logoImage", logoImage);
		return logoImage;
	}

	@Beta
	public static interface HeaderFooterReplacements {

		public String getCopyright();

		/**
		 * Text for the [page] directive.
		 */
		public String getPageNumber();
		
		/**
		 * Text for the [pages] directive.
		 */
		public String getPageCount();
		
		/**
		 * Generally a data URL of the content's logo image as resized for the exporter.
		 */
		public String getLogoImage();

		/**
		 * Text for the [author] directive.
		 */
		public String getAuthor();

		/**
		 * Text for the [title] directive.
		 */
		public String getTitle();

		/**
		 * Text for the [date] directive.
		 */
		public String getDate();

	}


}
