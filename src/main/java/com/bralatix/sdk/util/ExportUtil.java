package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.Exporter;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.iter.FilteringEntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.StackedEntryFormat;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility functions for journal export.
 *
 */
public final class ExportUtil
{
/**
 * 1 / 2.54, the inverse of IN2CM.
 */
public static final double CM2IN = 0.3937007874015748;
public static final double IN2CM = 2.54;

private ExportUtil()
{
}



/**
 * A custom logo image to display.
 */
public static final class LogoImage implements Logo
{
private final Icon icon;

/**
 * Get an instance of a custom logo image.
 *
 * @param icon the icon
 * @return an instance of a logo image
 */
public static final LogoImage getInstance(final Icon icon)
{
return new LogoImage(icon);
}

private LogoImage(final Icon icon)
{
this.icon = icon;
}

@Override
public final String getLink()
{
// Every custom logo links to the same fixed path and has no text.
return "/traction";
}

@Override
public final String getText()
{
return "";
}

@Override
public final Icon getImage()
{
return icon;
}

@Override
public final String toString()
{
StringBuilder ret = new StringBuilder();
ret.append(getLink());
ret.append(' ');
// Requires a non-null icon; getInstance does not check for one.
ret.append(icon.getDimensions());
return ret.toString();
}

@Override
public final boolean equals(final Object other)
{
// Any Logo implementation compares equal when image and link match; the text is not compared.
if (other instanceof Logo)
{
Logo otherLogo = (Logo)other;
if (getImage().equals(otherLogo.getImage())
	&& getLink().equals(otherLogo.getLink())) return true;
return false;
}
return false;
}

@Override
public final int hashCode()
{
return Objects.hash(getImage(), getLink());
}
}



/**
 * A description of a page.
 */
public static final class PageProperties
{

/**
 * Page dimensions.
 */
private final Dimensions<Double> dimensions;

/**
 * Page orientation.
 */
private final boolean landscape;

private final Margins margins;

private PageProperties(final Dimensions<Double> dimensions, final Margins margins, final boolean landscape)
{
this.dimensions = dimensions;
this.margins = margins;
this.landscape = landscape;
}

/**
 * Get page dimensions for the page.
 *
 * @return the page dimensions; never {@code null}
 */
public final Dimensions<Double> getDimensions()
{
return dimensions;
}

/**
 * Get the template variable name to use for the width.
 * 
 * <p>
 * The width known to templates may not always be the same as the physical width of
 * the paper: the width and name for the paper dimensions may
 * be swapped when the page is in landscape mode, so this method essentially
 * handles this issue.
 * </p>
 * 
 * <p>
 * So, when rendering a template use the return value of this method to supply
 * the HTML/CSS author with the appropriate width name, rather than
 * using {@code paper_size} directly.
 * </p>
 *
 * @return the template variable name representing paper width
 */
public final String getWidthName()
{
// In landscape the physical width is exposed under the height variable name and vice versa, so
// templates see the rotated page without the stored dimensions changing.
if (landscape) return VAR_PAPER_HEIGHT;
return VAR_PAPER_WIDTH;
}

/**
 * Get the template variable name to use for the height.
 * 
 * <p>
 * The height known to templates may not always be the same as the physical height of
 * the paper: the height and name for the paper dimensions may
 * be swapped when the page is in landscape mode, so this method essentially
 * handles this issue.
 * </p>
 * 
 * <p>
 * So, when rendering a template use the return value of this method to supply
 * the HTML/CSS author with the appropriate height name, rather than
 * using {@code paper_size} directly.
 * </p>
 *
 * @return the template variable name representing paper height
 */
public final String getHeightName()
{
if (landscape) return VAR_PAPER_WIDTH;
return VAR_PAPER_HEIGHT;
}

/**
 * Get available dimensions for the page.
 *
 * @return available dimensions for the page; never {@code null}
 */
public final Dimensions<Double> getAvailableDimensions()
{
// Can go to zero or negative when the margins are as large as the paper; nothing here clamps it.
return Dimensions.getInstance(dimensions.getWidth() - margins.left - margins.right,
	dimensions.getHeight() - margins.top - margins.bottom,
	dimensions.getUnits());
}

/**
 * Get available dimensions for the page in pixels.
 *
 * @param exporter the exporter being used
 * @return available dimensions for the page in pixels; never {@code null}
 * @throws NullPointerException if the exporter is null
 */
public final Dimensions<Integer> getAvailableDimensionsInPixels(final Exporter exporter)
{
Dimensions<Double> dimensions = getAvailableDimensions();

double height = dimensions.getHeight();
double width = dimensions.getWidth();
//handle landscape by swapping dimensions around if necessary
if (SimpleProperties.loadString(exporter.getSettings(),PROP_NAME_PAPER_ORIENTATION,ORIENTATION_PROP_VALUE_PORTRAIT).equals(ORIENTATION_PROP_VALUE_LANDSCAPE))
	{
	double tempWidth = width;
	width = height;
	height = tempWidth;	
	}

//convert centimetres to inches for the DPI calculation
if (dimensions.getUnits() == Dimensions.Units.CENTIMETERS)
	{
	width = width * CM2IN;
	height = height * CM2IN;
	}
double dpi = getImageDpiSetting(exporter);
// Rounding, not truncation, so a 6.5 inch width at 72 DPI gives exactly 468 px.
int widthPx = (int)Math.round(dpi * width);
int heightPx = (int)Math.round(dpi * height);

return Dimensions.getInstance(widthPx, heightPx,Dimensions.Units.PIXELS);
}

@Override
public final String toString()
{
StringBuilder ret = new StringBuilder();
ret.append(dimensions);
if (landscape) ret.append(" (landscape)");
ret.append(' ');
ret.append(margins.toString());
return ret.toString();
}

@Override
public final boolean equals(final Object other)
{
if (other instanceof PageProperties)
	{
	var otherPage = (PageProperties)other;
	if (dimensions.equals(otherPage.dimensions)
		&& landscape == otherPage.landscape
		&& margins.equals(otherPage.margins))
		{
		return true;
		}

	return false;
	}

return false;
}

@Override
public final int hashCode()
{
return Objects.hash(dimensions, landscape, margins);
}
}



/**
 * Page margins.
 */
private static final class Margins
{
public final double left;
public final double right;
public final double top;
public final double bottom;

/**
 * Get an instance of margins for a page.
 *
 * @param settings exporter settings
 * @param units the units settings are in
 * @return an instance of margins for a page
 */
private static final Margins getInstanceForPage(final GetProperty settings, final Dimensions.Units units)
{
// 2.5 cm and 1 inch are roughly equal, so the default margin is about the same in either unit.
double defaultMargin = units == Dimensions.Units.CENTIMETERS ? 2.5 : 1.0;
GetProperty marginSettings = settings.getNamespace(PROP_NAMESPACE_MARGIN);
return new Margins(
	SimpleProperties.loadDouble(marginSettings, KEY_LEFT, defaultMargin),
	SimpleProperties.loadDouble(marginSettings, KEY_RIGHT, defaultMargin),
	SimpleProperties.loadDouble(marginSettings, KEY_TOP, defaultMargin),
	SimpleProperties.loadDouble(marginSettings, KEY_BOTTOM, defaultMargin));
}

private Margins(final double left, final double right, final double top, final double bottom)
{
this.left = left;
this.right = right;
this.top = top;
this.bottom = bottom;
}

@Override
public final String toString()
{
StringBuilder ret = new StringBuilder();
ret.append("[l: ");
ret.append(left);
ret.append(", r: ");
ret.append(right);
ret.append(", t: ");
ret.append(top);
ret.append(", b: ");
ret.append(bottom);
ret.append(']');
return ret.toString();
}

@Override
public final boolean equals(final Object other)
{
if (other instanceof Margins)
	{
	var otherMargins = (Margins)other;
	if (left == otherMargins.left
		&& right == otherMargins.right
		&& top == otherMargins.top
		&& bottom == otherMargins.bottom)
		{
		return true;
		}

	return false;
	}

return false;
}

@Override
public final int hashCode()
{
return Objects.hash(left, right, top, bottom);
}

}



/**
 * A printed header and/or footer consisting of three columns: a left column, a center column, and a right column.
 *
 */
public static final class HeaderFooterColumns implements GetProperty
{
private String left = "";
private String center = "";
private String right = "";

private HeaderFooterColumns()
{
}

/**
 * Set a header or footer column.
 *
 * @param columnPosition which column is being set
 * @param columnValue the column value (i.e. the text to print)
 * @throws NullPointerException if the column position is {@code null}
 */
public final void set(final HeaderFooterColumnPosition columnPosition, final String columnValue)
{
Objects.requireNonNull(columnPosition,"column position");

// Null and whitespace-only values are stored as "", so they do not count as set.
var cval = StringUtils.trimToEmpty(columnValue);
switch (columnPosition)
	{
	case Left:
		left = cval;
		break;
	case Center:
		center = cval;
		break;
	case Right:
		right = cval;
		break;
	}
}

/**
 * Get the header or footer text for the specified column, or the column count or emptiness.
 *
 * @param name the column name, {@code count} or {@code empty}
 * @return the value, or {@code null} if the specified name is not known
 */
@Override
public final String getProperty(final String name)
{
// Column names are the lower-case enum names "left", "center" and "right", which must match the
// keys in getPropertyNames.
if (HeaderFooterColumnPosition.Left.name().toLowerCase().equals(name))
	{
	return left;
	}
else if (HeaderFooterColumnPosition.Center.name().toLowerCase().equals(name))
	{
	return center;
	}
else if (HeaderFooterColumnPosition.Right.name().toLowerCase().equals(name))
	{
	return right;
	}
else if (CN_COUNT.equals(name))
	{
	// Lets templates test how many columns are filled; "count" and "empty" are always present, as
	// strings.
	return String.valueOf(getCount());
	}
else if (CN_EMPTY.equals(name))
	{
	return String.valueOf(isEmpty());
	}

return null;
}

@Override
public final Set<String> getPropertyNames()
{
return
	ImmutableSet.of(
		HeaderFooterColumnPosition.Left.name().toLowerCase(),
		HeaderFooterColumnPosition.Center.name().toLowerCase(),
		HeaderFooterColumnPosition.Right.name().toLowerCase(),
		CN_COUNT, CN_EMPTY);
}

/**
 * Get the number of columns with information set.
 *
 * <p>
 * A column is considered set if its text is not empty.
 * </p>
 *
 * @return the number of columns that have had values set
 */
public final int getCount()
{
int count = 0;

if (!left.isEmpty()) count++;
if (!center.isEmpty()) count++;
if (!right.isEmpty()) count++;

return count;
}


@Override
public final boolean isEmpty()
{
// Empty means all three columns are blank after trimming.
if (getCount() > 0) return false;

return true;
}

@Override
public final String toString()
{
StringBuilder ret = new StringBuilder();
ret.append("{[");
ret.append(left);
ret.append("] [");
ret.append(center);
ret.append("] [");
ret.append(right);
ret.append("]}");

return ret.toString();
}
}



/**
 * Header/footer type (i.e. a page header or a page footer).
 */
public enum HeaderFooterType
{
/** Page header. */
HEADER,

/** Page footer. */
FOOTER;

private HeaderFooterType()
{
}

/**
 * Get the settings namespace for the header/footer type.
 *
 * @return the settings namespace
 */
public final String getSettingNamespace()
{
// The same lower-case name serves as both settings namespace and template variable name, so
// renaming a constant changes both.
return name().toLowerCase();
}

/**
 * Get the variable name.
 *
 * @return the variable name
 */
public final String getVariableName()
{
return name().toLowerCase();
}
}



/**
 * Column position within a header or footer.
 *
 */
public enum HeaderFooterColumnPosition
{
Left, Center, Right;

private HeaderFooterColumnPosition()
{
}

/**
 * Get the header or footer formatting string for the specified column.
 *
 * @param hf whether this is for a header or footer
 * @param exporter the exporter being processed
 * @return the formatting string; never {@code null}
 */
public final String getFormattingString(final HeaderFooterType hf, final Exporter exporter)
{
// The key is the type namespace plus the column name, for example "header" with "left"; a missing
// setting gives "".
return
	SimpleProperties.loadTrimmedOrEmpty(
		exporter.getSettings(),
		SimplePropertyNameMapper.ns(hf.getSettingNamespace(),name().toLowerCase()));
}
}



/**
 * A 'canned' directive used to include some dynamic text replacement in a header or footer.
 */
private enum HeaderFooterIncludeDirective
{
/** Copyright text. */
COPYRIGHT("copyright"),

/** Current page number. */
PAGE_NUMBER("page"),

/** Total page count. */
PAGE_COUNT("pages"),

/** A logo image (see {@link ExportUtil#PROP_NAME_LOGO_IMAGE_FILE_PATH}). */
LOGO_IMAGE("logo"),

/** The author of the journal. */
AUTHOR("author"),

/** The journal exported. */
TITLE("title"),

/** The current date. */
DATE("date");

private final Pattern pattern;

private HeaderFooterIncludeDirective(final String patternText)
{
// Quoted so the square brackets match literally; "[page]" matches only that exact text, not a
// character class.
pattern = Pattern.compile(Pattern.quote("["+patternText+"]"));
}

/**
 * Get the directive's pattern.
 *
 * @return the pattern
 */
public final Pattern getPattern()
{
return pattern;
}

/**
 * Get the replacement text for the directive.
 *
 * @param replacements replacement text
 * @return the text to replace the directive with; never {@code null}
 */
public final String getReplacementText(final HeaderFooterReplacements replacements)
{
// A null from the replacement source becomes "", so a directive with no value is removed instead
// of printing "null".
return StringUtils.defaultString(getReplacementTextRaw(replacements));
}

/**
 * Get the replacement text for the directive, which may be {@code null}.
 */
private final String getReplacementTextRaw(final HeaderFooterReplacements replacements)
{
// The switch covers every constant; adding one without a case here will not compile.
return 
	switch (this) {
		case COPYRIGHT -> replacements.getCopyright();
		case PAGE_NUMBER -> replacements.getPageNumber();
		case PAGE_COUNT -> replacements.getPageCount();
		case LOGO_IMAGE -> replacements.getLogoImage();
		case AUTHOR -> replacements.getAuthor();
		case TITLE -> replacements.getTitle();
		case DATE -> replacements.getDate();
		};
}
}



/**
 * A source of replacement text for header/footer directives.
 */
@Beta
public interface HeaderFooterReplacements
{
/**
 * Get copyright text.
 *
 * @return copyright text
 */
String getCopyright();

/**
 * Get the current page number.
 *
 * @return the page number
 */
String getPageNumber();

/**
 * Get the number of pages in the document.
 *
 * @return the number of pages in the document
 */
String getPageCount();

/**
 * Get the logo image to display.
 *
 * @return the logo image to display, or {@code null} or {@code ""} if no image should be displayed
 */
String getLogoImage();

/**
 * Get the journal author.
 *
 * @return the document author
 */
String getAuthor();

/**
 * Get the document title.
 *
 * @return the document title
 */
String getTitle();

/**
 * Get the current date.
 *
 * @return the date
 */
String getDate();
}



/**
 * Static text header/footer replacements.
 */
private static final class StaticHeaderFooterReplacements implements HeaderFooterReplacements
{
private final String copyright;
private final String pageNumber;
private final String pageCount;
private final String logoImage;
private final String author;
private final String title;
private final String date;

private StaticHeaderFooterReplacements(final String copyright, final String pageNumber, final String pageCount,
	final String logoImage, final String author, final String title, final String date)
{
this.copyright = copyright;
this.pageNumber = pageNumber;
this.pageCount = pageCount;
this.logoImage = logoImage;
this.author = author;
this.title = title;
this.date = date;
}

@Override
public final String getCopyright()
{
return copyright;
}

@Override
public final String getPageNumber()
{
return pageNumber;
}

@Override
public final String getPageCount()
{
return pageCount;
}

@Override
public final String getLogoImage()
{
return logoImage;
}

@Override
public final String getAuthor()
{
return author;
}

@Override
public final String getTitle()
{
return title;
}

@Override
public final String getDate()
{
return date;
}
}



/**
 * Get the image DPI setting for an exporter.
 *
 * <p>
 * DPI is used for converting raw dimensions into pixel dimensions.
 * </p>
 *
 * @param exporter the exporter being used
 * @return image dpi value
 * @throws NullPointerException if the exporter is null
 */
public static final int getImageDpiSetting(final Exporter exporter)
{
// The -1 default makes a missing setting and an invalid one fall back to 72 DPI the same way.
int dpi = SimpleProperties.loadInt(exporter.getSettings(), PROP_NAME_IMAGE_DPI, -1);
if (dpi <= 0) dpi = 72;	//use a sensible default if value not valid, negative value is not sensible value 
return dpi;
}

/**
 * Get available page dimensions in pixels.
 *
 * @param exporter the exporter being used
 * @return available page dimensions; never {@code null}
 * @throws NullPointerException if the exporter is null
 */
public static final Dimensions<Integer> getAvailablePageDimensionsInPixels(final Exporter exporter)
{
return getPageProperties(exporter).getAvailableDimensionsInPixels(exporter);
}

/**
 * Get the value of the {@link #PROP_NAME_INCLUDE_LINKS} setting.
 *
 * @param settings the export settings
 * @return the {@link #PROP_NAME_INCLUDE_LINKS} setting
 */
public static final boolean getIncludeLinksSetting(final GetProperty settings)
{
return SimpleProperties.loadBoolean(settings, PROP_NAME_INCLUDE_LINKS, true);
}

/**
 * Get the custom logo image, if any.
 *
 * @param exporter the exporter being used
 * @return the custom image, or {@code null} if one is not specified or it could not be
 * 	found
 */
public static final Logo getCustomLogoImage(final Exporter exporter)
{
Context context = exporter.getContext();

String logoImageFilePath = SimpleProperties.loadString(exporter.getSettings(), PROP_NAME_LOGO_IMAGE_FILE_PATH);
// Blank and missing paths both mean no custom logo.
if (org.apache.commons.lang3.StringUtils.isBlank(logoImageFilePath)) return null;
try
	{
	// Any runtime failure loading the icon is logged and the export continues without a logo.
	return LogoImage.getInstance(context.getJournal().getIcon(logoImageFilePath, exporter.getModifiedJournalRequest()));
	}
catch (RuntimeException e)
	{
	// a missing logo is not fatal; export without it
	Debug.logError(e, "Failed to retrieve custom logo for "+logoImageFilePath);
	return null;
	}
}

/**
 * Get the journal request to use for exporting as modified by the exporter.
 *
 * @param exporter the in-use exporter
 * @return the journal request to use; never {@code null}
 */
public static final JournalRequest getModifiedJournalRequest(final Exporter exporter)
{
Context context = exporter.getContext();

// The default request is copied before being changed so the context's own default is left as it
// was.
var jreq = context.getDefaultJournalRequest().copy();
jreq.setSearchActive(false);
jreq.setEntryFormat(new StackedEntryFormat());

// Exporters get the chance to override everything set above, because their modifyJournalRequest
// runs last.
jreq.setVolume('c');

String renderer = exporter.getRenderer();
if (renderer != null) jreq.setRenderer(renderer);

// Images in the export are limited to the printable area in pixels, which depends on paper size,
// margins, orientation and DPI.
jreq.setMaximumImageDimensions(getAvailablePageDimensionsInPixels(exporter));
jreq.setShowLinks(exporter.getSettings().getBooleanProperty(PROP_NAME_INCLUDE_LINKS, true));
// Must stay last so the exporter's changes take precedence over the defaults set here.
exporter.modifyJournalRequest(jreq);
return jreq;
}

/**
 * Modify a scope for use when rendering the initial "unprocessed" version of a page.
 *
 * @param scope the scope to modify
 * @param exporter the exporter being used
 * @throws NullPointerException if any of the arguments are {@code null}
 */
public static final void modifyScopeForInitialRendering(final Scope scope, final Exporter exporter)
{
// The exporter hook runs after the standard variables are set, so it can read or replace them;
// baseHref is set afterwards and always wins.
scope.setCurrentJournalRequest(exporter.getModifiedJournalRequest());

EntrySet entries = exporter.getEntries();
scope.setVariable(VAR_EXPORT_ENTRIES, entries);
scope.setVariable(VAR_EXPORT_TOC_ENTRIES, getTocEntrySet(entries));
scope.setVariable(VAR_EXPORT_SETTINGS, exporter.getSettings());
exporter.modifyScopeForInitialRendering(scope);

scope.setVariable("baseHref", getBaseHref(scope.getContext()));
}

private static String getBaseHref(Context context)
{
TractionUrl url = context.getUrl().copy();
// Fully qualifying the empty path gives an absolute base URL for the page, so relative links still
// resolve when the export is viewed elsewhere.
url.setFullyQualifyMode(1);
return url.getUrlGenerator().fullyQualify("");
}

private static final EntrySet getTocEntrySet(final EntrySet entries)
{
SimpleEntrySet.Builder tocEntries = SimpleEntrySet.builder(entries.getJournalRequest());
// Separators are kept in the main entry set but left out of the table of contents.
tocEntries.add(new FilteringEntryIterator(entries.getAllEntries(),e -> (!e.isSeparator())));
return tocEntries.build();
}

/**
 * Get the current export settings.
 *
 * @param scope the scope to use
 * @return the current export settings, or {@code null} if not set
 */
public static final GetProperty getExportSettings(final Scope scope)
{
return scope.getVariable(VAR_EXPORT_SETTINGS, GetProperty.class);
}

/**
 * Modify a scope for use when rendering a template corresponding to a page layout.
 *
 * @param exporter the in-use exporter
 * @param scope the scope to modify
 * @throws NullPointerException if the exporter or scope are {@code null}
 */
public static final void modifyScopeForPageLayout(final Exporter exporter, final Scope scope)
{
EntrySet entries = exporter.getEntries();
scope.setVariable(VAR_EXPORT_ENTRIES, entries);
scope.setVariable(VAR_EXPORT_TOC_ENTRIES, getTocEntrySet(entries));
scope.setVariable(VAR_EXPORT_SETTINGS, exporter.getSettings());
PageProperties pageProps = getPageProperties(exporter);
scope.setVariable(pageProps.getWidthName(), pageProps.getDimensions().getWidth());
scope.setVariable(pageProps.getHeightName(), pageProps.getDimensions().getHeight());
scope.setVariable(VAR_PAPER_DIMENSION_UNITS, pageProps.getDimensions().getUnits().getAbbreviation());
}

/**
 * Get page properties based on the current page settings.
 *
 * <p>
 * This method has the added quality that it will never return {@link PageProperties} where not both dimensions
 * are greater than zero.
 * </p>
 *
 * @param exporter the in-use exporter
 * @return current page properties; never {@code null}
 */
public static final PageProperties getPageProperties(final Exporter exporter)
{
return getPageProperties(exporter.getSettings());
}

/**
 * Get page properties from settings.
 *
 * <p>
 * This method has the added quality that it will never return {@link PageProperties} where not both dimensions
 * are greater than zero.
 * </p>
 *
 * @param settings the settings to read
 * @return page properties; never {@code null}
 */
private static final PageProperties getPageProperties(final GetProperty settings)
{
double paperWidth = 0d;
double paperHeight = 0d;
Dimensions.Units units = null;

String paperSizeSpec = SimpleProperties.loadString(settings, PROP_NAME_PAPER_SIZE, "");
try
	{
	// The pattern requires digits or dots, an "x", digits or dots, then a non-empty units suffix
	// with no separator, as in "21x29.7cm"; anything else leaves width, height and units unset.
	var dimensionsMatcher = PAPER_DIMENSIONS.matcher(paperSizeSpec);
	if (dimensionsMatcher.matches())
		{
		// The first number in the paper size spec is taken as the width and the second as the
		// height, so "8.5x11in" gives width 8.5 and height 11.
		paperWidth = NativeTypeConversion.stringToDouble(dimensionsMatcher.group(1), 0.0d);
		paperHeight = NativeTypeConversion.stringToDouble(dimensionsMatcher.group(2), 0.0d);
		units = Dimensions.Units.fromNameOrAbbreviation(dimensionsMatcher.group(3), null);
		}
	}
catch (RuntimeException e)
	{
	// Parsing may fail partway after one dimension was set; both are reset so the fallback below
	// always applies.
	paperWidth = 0d;
	paperHeight = 0d;
	Debug.logWarning(Debug.export, e, "Unable to process paper size specification '"+paperSizeSpec+"'");
	}

// Any unparsable, zero or negative size, or unknown units, falls back to 8.5 x 11 inches; this is
// what makes every returned PageProperties have both dimensions above zero.
if (paperWidth <= 0d || paperHeight <= 0d || units == null)
	{
	paperWidth = PAPER_SIZE_NA_WIDTH;
	paperHeight = PAPER_SIZE_NA_HEIGHT;
	units = Dimensions.Units.INCHES;
	}

boolean landscape;
if (SimpleProperties.loadString(settings, PROP_NAME_PAPER_ORIENTATION, ORIENTATION_PROP_VALUE_PORTRAIT).equals(ORIENTATION_PROP_VALUE_LANDSCAPE))
	{
	landscape = true;
	}
else
	{
	landscape = false;
	}

Dimensions<Double> dimensions = Dimensions.getInstance(paperWidth, paperHeight, units);

// Margins are read in the same units as the paper, so the 2.5 cm or 1 inch default matches the
// page size they are subtracted from.
Margins margins = Margins.getInstanceForPage(settings, units);

return new PageProperties(dimensions, margins, landscape);
}

/**
 * Get the exports targets for the current context.
 *
 * @param context the context to use
 * @param jrequest the journal request for the returned entry set
 * @return the export targets; never {@code null}
 */
public static final EntrySet getExportTargets(final Context context, final CJournalRequest jrequest)
{
SimpleEntrySet.Builder entries = SimpleEntrySet.builder(jrequest);
entries.add(getExportTargetIds(context));
return entries.build();
}

private static final Set<? extends TractionId> getExportTargetIds(final Context context)
{
// Target ids in the URL take priority; a named collection is used only when the URL has none.
Set<? extends TractionId> fromUrl = context.getUrl().getTargetIds();
if (!fromUrl.isEmpty()) return fromUrl;

String collectionTitle = context.getUrl().getParameter("collection");
if (collectionTitle != null)
	{
	IdCollectionSet collections = context.getUser().getIdCollections(context);
	CIdCollection collection = collections.getCollection(collectionTitle);
	if (collection != null)
		{
		// Item parts are stripped from each id, and duplicates that result collapse in the set.
		return ImmutableSet.copyOf(collection.getTractionIds().stream().map(TractionId::removeItem).iterator());
		}
	}

// No targets gives an empty set, never null.
return ImmutableSet.of();
}

/**
 * Set header and footer variables for a scope.
 *
 * @param scope the scope to set variables for
 * @param exporter the exporter being used
 * @return the header and footer details, or {@code null} if headers and footers
 * 	shouldn't be rendered
 * @throws NullPointerException if the scope or exporter are {@code null}
 */
public static final Map<HeaderFooterType, HeaderFooterColumns> setHeadersAndFooters(final Scope scope, final Exporter exporter)
{
Map<HeaderFooterType, HeaderFooterColumns> cols = ExportUtil.getHeadersAndFooters(exporter, exporter.getHeadersAndFooters(scope.getContext()));
// The scope is left untouched when headers and footers are not to be rendered.
if (cols == null) return null;

for (var entry : cols.entrySet())
	{
	scope.setVariable(entry.getKey().getVariableName(), entry.getValue());
	}

return cols;
}

/**
 * Get header and footer details.
 *
 * <p>
 * This method <strong>does not</strong> set any variables on the scope. Use
 * {@link #setHeadersAndFooters(Scope, Exporter)} to set scope variables.
 * </p>
 *
 * @param exporter the exporter being used
 * @param headerFooter replacements to use for directives in headers and footers
 * @return the header and footer details, or {@code null} if headers and footers
 * 	shouldn't be rendered
 * @throws NullPointerException if the exporter is {@code null}
 * @see #setHeadersAndFooters(Scope, Exporter)
 */
public static final Map<HeaderFooterType, HeaderFooterColumns> getHeadersAndFooters(final Exporter exporter, final HeaderFooterReplacements headerFooter)
{
// A null replacement source means no headers or footers are rendered at all, which differs from an
// empty map.
if (headerFooter == null) return null;

Map<HeaderFooterType, HeaderFooterColumns> ret = new EnumMap<>(HeaderFooterType.class);
// Both HEADER and FOOTER always get an entry, even when all their columns are empty.
for (final var hf : HeaderFooterType.values())
	{
	var columns = new HeaderFooterColumns();

	for (final var cfs : HeaderFooterColumnPosition.values())
		{
		String value = cfs.getFormattingString(hf, exporter);
		// Empty columns skip replacement but are still set so they read back as "".
		if (!value.isEmpty())
			{
			// Every directive is replaced on every non-empty column, in enum order; replacement
			// text is not escaped, so it may itself contain text matching a directive later in the
			// order and be replaced again.
			for (final var placeholder : HeaderFooterIncludeDirective.values())
				{
				// quoteReplacement keeps "$" and "\" in replacement text literal instead of
				// treating them as group references.
				value = placeholder.getPattern().matcher(value).replaceAll(Matcher.quoteReplacement(placeholder.getReplacementText(headerFooter)));
				}
			}
		columns.set(cfs, value);
		}

	ret.put(hf, columns);
	}

return ret;
}

/**
 * Check if a header or footer contains a logo image reference.
 *
 * @param type header or footer
 * @param exporter the exporter being used
 * @return {@code true} if it does, {@code false} otherwise
 */
public static final boolean containsLogoReference(final HeaderFooterType type, final Exporter exporter)
{
// The three column strings are joined without a separator, so a "[logo]" split across two adjacent
// columns would also match.
StringBuilder ret = new StringBuilder();
for (final var cfs : HeaderFooterColumnPosition.values())
	{
	ret.append(cfs.getFormattingString(type, exporter));
	}

Pattern logoPattern = HeaderFooterIncludeDirective.LOGO_IMAGE.getPattern();
var m = logoPattern.matcher(ret.toString());
return m.find();
}

/**
 * Get static replacement text for header and footer directives.
 *
 * @param copyright copyright
 * @param pageNumber page number
 * @param pageCount page count
 * @param logoImage logo image
 * @param author author
 * @param title title
 * @param date date
 * @return the replacements
 */
public static final HeaderFooterReplacements getStaticHeaderFooterReplacements(final String copyright,
	final String pageNumber, final String pageCount, final String logoImage, final String author, final String title,
	final String date)
{
return new StaticHeaderFooterReplacements(copyright, pageNumber, pageCount, logoImage, author, title, date);
}

/**
 * Get a DPI setting.
 *
 * @param settings export settings
 * @return the DPI value
 */
public static final int getDPISetting(final GetProperty settings)
{
int dpi = SimpleProperties.loadInt(settings, PROP_NAME_IMAGE_DPI, -1);
if (dpi <= 0) dpi = 72;	// Use a sensible default if value not valid; negative value is not sensible.
return dpi;
}

private static final String PROP_NAME_PAPER_SIZE = "paper_size";
private static final String PROP_NAMESPACE_MARGIN = "margin";

/**
 * Used to parse paper size setting into width, height and units.
 */
private static final Pattern PAPER_DIMENSIONS = Pattern.compile("^([0-9.]+)x([0-9.]+)(.+)$");

private static final String PROP_NAME_PAPER_ORIENTATION = "paper_orientation";
private static final String ORIENTATION_PROP_VALUE_PORTRAIT = "portrait";
private static final String ORIENTATION_PROP_VALUE_LANDSCAPE = "landscape";
/**
 * Property key for setting the image DPI.
 */
private static final String PROP_NAME_IMAGE_DPI = "image_dpi";
/**
 * Property key for setting whether to display links in exports or not.
 */
private static final String PROP_NAME_INCLUDE_LINKS = "includelinks";
/**
 * Setting key for the path of a custom logo image.
 */
private static final String PROP_NAME_LOGO_IMAGE_FILE_PATH = "logoimage";


//key names
private static final String KEY_LEFT = "left";
private static final String KEY_RIGHT = "right";
private static final String KEY_TOP = "top";
private static final String KEY_BOTTOM = "bottom";

private static final String CN_COUNT = "count";
private static final String CN_EMPTY = "empty";

/*
 * Paper dimensions for N/A "paper size".
 * 
 * Default is US Letter.
 */
private static final double PAPER_SIZE_NA_WIDTH = 8.5;
private static final double PAPER_SIZE_NA_HEIGHT = 11;

// Variables names available to templates for export.

/** All the entries being exported. **/
private static final String VAR_EXPORT_ENTRIES = "export.entries";
/** Entries to appear in a table of contents. **/
private static final String VAR_EXPORT_TOC_ENTRIES = "export.toc.entries";
/** All settings for the current export. **/
private static final String VAR_EXPORT_SETTINGS = "export.settings";

// Paper dimension variable names and the units they are given in.
private static final String VAR_PAPER_WIDTH = "paperWidth";
private static final String VAR_PAPER_HEIGHT = "paperHeight";
private static final String VAR_PAPER_DIMENSION_UNITS = "units";

}
