package tsi;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropertyValueMappingPutProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

public final class EntryProperties
    implements GetPutProperty, ComplexProperty
{

    //
    // Public utility methods
    //

    public static final String saveEntryProperties(EntryProperties eprops)
    {
        // The XML tag carries the node name "map", and the boolean flag is passed through to the
        // library's encoder unchanged.
        return NativeTypeConversion.map2xmltag(eprops.toXmlTagProperty(), true);
    }

    public static final EntryProperties loadEntryProperties(String encodedMap)
    {
        final EntryProperties ret = new EntryProperties();
        // A null or blank string yields a fresh instance holding only default values, so callers
        // never get null back.
        if( StringUtils.isNotBlank(encodedMap) ) {
            XMLTagProperty prop = new XMLTagProperty();
            // If the encoded text does not parse, the instance keeps its defaults rather than
            // failing.
            if( prop.loadInstance(encodedMap) )
                ret.loadInstance(prop);
            Debug.entry.println("EntryProperties loaded from properties = ", ret);
        }
        return ret;
    }

    /**
     * Only for testing.
     */
    public static EntryProperties forTesting(final Map<String, String> props) { return new EntryProperties(props); }

    /**
     * Looks up the attachment number recorded by auto-capture for the given URL.
     * Returns -1 if the URL or its attachment number is not known.
     */
    public static final int getAttachedUrlNumber(GetProperty entryProps, String url)
    {
        entryProps = entryProps.getNamespace(PROP_NAMESPACE_AUTO_CAPTURE);
        final ArrayList<String> capturedUrls = new ArrayList<>();
        // The lookup is scoped to the auto-capture namespace, so the URL and attachment-number
        // names are read as "auto_capture" entries.
        if( !SimpleProperties.loadList(entryProps, PROP_NAME_AC_URLS, capturedUrls, 1) )
            return -1;
        final int index = capturedUrls.indexOf(url);
        if( index == -1 )
            return -1;
        //
        // Attachment numbers are stored as a comma separated list, parallel to the URL list
        //
        final ArrayList<Integer> attachmentNumbers = new ArrayList<>();
        NativeTypeConversion.stringToList(SimpleProperties.loadString(entryProps, PROP_NAME_AC_ATTACHMENT_NUMBERS, null),
                attachmentNumbers, false, NativeTypeConversion.STRING2INTEGER, ",");
        // The two lists are parallel by position, so a URL at index 2 needs at least three
        // attachment numbers; a shorter list is treated as unknown rather than throwing.
        if( index >= attachmentNumbers.size() )
            return -1;
        return attachmentNumbers.get(index).intValue();
    }


    //
    // Rich constants for special properties known to be stored in this complex property
    //

    public static final String AUTHOR_NAME = "author_name";
    public static final String AUTHOR_EMAIL = "author_email";
    public static final String TRACKBACK_URL = "trackback_url";
    public static final String TRACKBACK_BLOG = "trackback_blog";
    public static final String PING_URL = "ping_url";
    public static final String PING_TITLE = "ping_title";
    public static final String PING_LINK = "ping_link";
    public static final String PING_BLOG = "ping_blog";

    public static final String EDIT_SECTIONS = "edit_sections";
    public static final String EDIT_CHILDREN = "edit_children";
    public static final String WAS_NAMED = "was_named";


    public static final String PROP_NAMESPACE_AUTO_CAPTURE = "auto_capture";

    public static final String PROP_NAME_AC_URLS = "urls";

    public static final String PROP_NAME_AC_ATTACHMENT_NUMBERS = "attachment_numbers";

    public static final String PROP_NAME_SHARE_ENTRY = "_share";




    //
    // Permanent Properties
    //

    public static final String IS_TEXT_ONLY = "isTextOnly";
    private static final String MAP = "map";

    public static final String WRAP_STYLE = "wrapStyle";
    //
    // Text Wrapping is not explicitly specified.
    //
    public static final int WRAP_UNSET = 0;
    //
    // Text Wrapping should only be used if it works
    //
    public static final int WRAP_FLOW = 1;
    //
    // Text Wrapping is essential
    //
    public static final int WRAP_FIXED = 2;
    //
    // Smart wrapping style for smart browsers
    //
    public static final int WRAP_SMART = 3;

    public static final String HEADER_VOLUME = "hdrvol";

    /**
     * Built from an empty immutable map and never loaded, so it holds only field defaults and
     * serves as the reference for isDefault.
     */
    private static final EntryProperties DEFAULT_INSTANCE = new EntryProperties(ImmutableMap.of());

    /**
     * Entry property names whose values are left out of the fulltext output.
     */
    private static final Set<String> OMIT_ENTRY_PROPERTIES_FROM_RENDERING = ImmutableSet.of(
        EDIT_SECTIONS,
        EDIT_CHILDREN,
        PROP_NAME_SHARE_ENTRY,
        //
        // Hide properties related to the auto-capture mechanism
        //
        SimplePropertyNameMapper.ns(PROP_NAMESPACE_AUTO_CAPTURE, PROP_NAME_AC_URLS),
        SimplePropertyNameMapper.ns(PROP_NAMESPACE_AUTO_CAPTURE, PROP_NAME_AC_ATTACHMENT_NUMBERS),
        "entry_style",
        WAS_NAMED,
        "_class"
    );

    /**
     * Saves this instance into an XML tag property named "map".
     */
    private final XMLTagProperty toXmlTagProperty()
    {
        XMLTagProperty prop = new XMLTagProperty();
        prop.setNodeName(MAP);
        saveInstance(prop);
        return prop;
    }

    /**
     * CTOR. Blank instance.
     */
    public EntryProperties()
    {
        // Uses a mutable map so putProperty and updateMap can change it; the immutable map is used
        // only by the default instance.
        this(new HashMap<>());
    }

    /**
     * For testing and internal construction. All {@link EntryProperties}
     * instances use a map.
     */
    private EntryProperties(final Map<String, String> otherPropsMap)
    {
        this.otherProps = new MapPropertyStore("other Entry Properties", otherPropsMap);
    }

    public final String toString()
    {
        return "[ EntryProperties isTextOnly = " + isTextOnly +
               " wrapStyle = " + wrapStyle +
               " hdrvol = " + headerVolume +
               "  ]";
    }


    //
    // Data members (public or not) for primary entry properties
    //
    public Entry.MetadataDisplayVolume headerVolume = Entry.MetadataDisplayVolume.DEFAULT;
    public int wrapStyle = WRAP_UNSET;
    public boolean isTextOnly = false;
    private final MapPropertyStore otherProps;

    @Override
    public final boolean equals(Object other) {
        if (other instanceof EntryProperties) {
            final EntryProperties otherEntryProps = (EntryProperties) other;
            // The stored map takes part in equality, so two instances with equal flags but
            // different extra properties are not equal; hashCode uses the same four values to stay
            // consistent.
            if (isTextOnly == otherEntryProps.isTextOnly
                    && wrapStyle == otherEntryProps.wrapStyle
                    && headerVolume == otherEntryProps.headerVolume
                    && otherProps.equals(otherEntryProps.otherProps)
                    ) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final int hashCode() {
        return Objects.hash(isTextOnly, wrapStyle, headerVolume, otherProps);
    }

    @Override
    public final String getProperty(final String name)
    {
        return this.otherProps.getProperty(name);
    }

    @Override
    public final void putProperty(final String name, String value)
    {
        this.otherProps.putProperty(name, value);
    }

    @Override
    public final Set<String> getPropertyNames()
    {
        return this.otherProps.getPropertyNames();
    }

    @Override
    public final boolean loadInstance(GetProperty properties)
    {
        isTextOnly = SimpleProperties.loadBoolean(properties, IS_TEXT_ONLY, isTextOnly);
        wrapStyle = SimpleProperties.loadInt(properties, WRAP_STYLE, wrapStyle);
        // A missing header volume is read as -1 and left to fromCode to interpret, unlike the
        // other fields, which keep their current value when absent.
        headerVolume = Entry.MetadataDisplayVolume.fromCode(SimpleProperties.loadInt(properties, HEADER_VOLUME, -1));
        final var map = new HashMap<String, String>();
        SimpleProperties.loadMap(properties, MAP, map);
        // The loaded map is merged into the store through updateMap rather than replacing the
        // store object, which is final.
        this.otherProps.updateMap(map);
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void saveInstance(GetPutProperty store)
    {
        // Each save passes the default as the last argument, so the stored value can be compared
        // with it; isDefault relies on the same defaults.
        SimpleProperties.saveBoolean(store, IS_TEXT_ONLY, isTextOnly, false);
        SimpleProperties.saveInt(store, WRAP_STYLE, wrapStyle, WRAP_UNSET);
        // The header volume is saved by ordinal but loaded through fromCode, so the two must agree
        // on the numbering.
        SimpleProperties.saveInt(store, HEADER_VOLUME, headerVolume.ordinal(), Entry.MetadataDisplayVolume.DEFAULT.ordinal());
        // Only the extra-property map goes through the value transformer; the three primary fields
        // are written to the plain store.
        SimpleProperties.saveMap(getStoreForSave(store), MAP, this.otherProps.getAllProperties(), false);
    }

    private static final PutProperty getStoreForSave(GetPutProperty store)
    {
        //
        // Once configuration is available, saved values pass through the input-setting transformer.
        //
        if (ConfigurationManager.isInitialized())
            return PropertyValueMappingPutProperty.wrapWithValueTransformer(store.toWriteOnly(), Transformer.inputSetting());
        else
            return store.toWriteOnly();
    }

    public final int getWrapStyle()
    {
        // An explicit style always wins; when unset, text-only entries fall back to fixed wrapping
        // and all others to flow.
        if (wrapStyle != WRAP_UNSET)
            return wrapStyle;
        else if (isTextOnly)
            return WRAP_FIXED;
        else
            return WRAP_FLOW;
    }

    public final void setOtherProperties(Map<String, String> newMap)
    {
        this.otherProps.updateMap(newMap);
    }

    /**
     * Tells whether this instance contains only all default values.
     * @see #DEFAULT_INSTANCE
     */
    public final boolean isDefault()
    {
        return equals(DEFAULT_INSTANCE);
    }

    /**
     * Method to print entry properties for fulltext. This is NOT to be used for
     * rendering (HTML) purposes. Each non-blank property value, except the omitted
     * ones, is printed followed by a space.
     *
     * Callers supply a function for determining whether an "entry has sections" flag
     * should be added to the fulltext. The flag is added only if the entry has
     * sections and the function returns true.
     *
     * @param out
     * @param rendererWantsEntryHasSectionsText Tells whether the "entry has sections" flag is wanted.
     */
    public final void printForFulltext(final PrintWriter out, final BooleanSupplier rendererWantsEntryHasSectionsText)
    {
        for (String printValue : getPrintValuesForFulltext(rendererWantsEntryHasSectionsText)) {

            out.print(printValue);
            out.print(' ');
        }
    }

    private final Iterable<String> getPrintValuesForFulltext(final BooleanSupplier rendererWantsEntryHasSectionsText)
    {
        final var propValues = getEntryPropertyValuesForFulltext();
        //
        // If the entry has sections and the current renderer also wants this metadata added to the resulting entry, add it.
        //
        if (StringUtils.isNotBlank(getProperty(EntryProperties.EDIT_SECTIONS)) && rendererWantsEntryHasSectionsText.getAsBoolean()) {
            // The flag is appended after all property values, so it is always the last word
            // printed.
            return Iterables.concat(propValues, ImmutableList.of("ThisArticleHasSections"));
        } else {
            return propValues;
        }
    }

    private final Iterable<String> getEntryPropertyValuesForFulltext()
    {
        /* Note: Null, empty, and blank values are dropped. */
        return getEntryPropertyNamesForFulltext().stream()
                .map(this::getProperty)
                .filter(StringUtils::isNotBlank)
                .toList();
    }

    private final Set<String> getEntryPropertyNamesForFulltext()
    {
        return getPropertyNames().stream()
                .filter(name -> !OMIT_ENTRY_PROPERTIES_FROM_RENDERING.contains(name))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
