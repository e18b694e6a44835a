/*
 * Holds an entry's display settings (text-only flag, wrap style, header volume) plus a free-form
 * map of other named string properties, and converts all of it to and from an XML-tag string.
 * loadEntryProperties parses that string into a fresh instance through loadInstance, and
 * saveEntryProperties builds an XMLTagProperty through saveInstance and serializes it. The
 * GetProperty and PutProperty methods reach only the free-form map, never the three typed fields.
 * The same map also supplies the words written to the full-text index, after names in the omit set
 * are dropped.
 */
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

public final class EntryProperties implements GetPutProperty, ComplexProperty {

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

    public static final String IS_TEXT_ONLY = "isTextOnly";

    private static final String MAP = "map";

    public static final String WRAP_STYLE = "wrapStyle";
    public static final int WRAP_UNSET = 0;
    public static final int WRAP_FLOW = 1;
    public static final int WRAP_FIXED = 2;
    public static final int WRAP_SMART = 3;

    public static final String HEADER_VOLUME = "hdrvol";

    /**
     * Built over an empty immutable map with all typed fields at their defaults, so isDefault is
     * true only when nothing has been set.
     */
    private static final EntryProperties DEFAULT_INSTANCE = new EntryProperties(ImmutableMap.of() );

    /**
     * Saves into a node named by MAP through toXmlTagProperty and then serializes that node to a
     * string.
     */
    public static final String saveEntryProperties( EntryProperties eprops ) {
        return NativeTypeConversion.map2xmltag(eprops.toXmlTagProperty(), true );
    }

    /**
     * Blank input, or input the XMLTagProperty cannot load, yields a default instance rather than
     * null. Only a non-blank string is logged.
     */
    public static final EntryProperties loadEntryProperties( String encodedMap ) {
        EntryProperties ret = new EntryProperties();
        if (StringUtils.isNotBlank(encodedMap)) {
            XMLTagProperty  prop = new XMLTagProperty( );
            if (prop.loadInstance(encodedMap)) {
                ret.loadInstance(prop);
            }
            Debug.entry.println("EntryProperties loaded from properties = ", ret);
        }
        return ret;
    }

    // The following method is intended to be called only by tests.
    public static EntryProperties forTesting ( Map<String, String> props ) { return new EntryProperties( props ); }

   /**
     * Given an entry's properties, returns the attachment number associated with the URL.
     *
     * @param entryProps The entry's properties.
     * @param url The URL to find.
     * @return -1 if there's no attachment associated with the URL, otherwise the attachment number. Note
     * that 0 is possible.
     */
    public static final int getAttachedUrlNumber( GetProperty entryProps, String url ) {
        // Both the URL list and the number list are read from the auto-capture namespace. The URL
        // at position i pairs with the i-th number, so URLs [a, b] with numbers "3,0" give 0 for
        // b.
        entryProps = entryProps.getNamespace(PROP_NAMESPACE_AUTO_CAPTURE);
        ArrayList<String> capturedUrls = new ArrayList<String>();
        // A URL list that cannot be loaded means nothing was captured, so the URL has no
        // attachment.
        if ( !SimpleProperties.loadList(entryProps, PROP_NAME_AC_URLS, capturedUrls, 1) ) {
            return -1;
        }
        int index = capturedUrls.indexOf(url);
        if ( index == -1 ) {
            return -1;
        }
        // The number list is stored as a single string so use a non-boolean call to load the list of numbers.
        // The list should have at least index + 1 elements.
        ArrayList<Integer> attachmentNumbers = new ArrayList<Integer>();
        NativeTypeConversion.stringToList(SimpleProperties.loadString(entryProps, PROP_NAME_AC_ATTACHMENT_NUMBERS, null),
                                          attachmentNumbers, false, NativeTypeConversion.STRING2INTEGER, ",");
        // Guards against the number list being shorter than the URL list; get would otherwise
        // throw for such an index.
        if ( index >= attachmentNumbers.size() ) {
            // This protects against programmer or coding errors.
            return -1;
        }
        return attachmentNumbers.get(index).intValue();
    }

    /**
     * Once configuration is initialized, values written through the returned store pass through
     * Transformer.inputSetting() first. Before that, they are written unchanged. saveInstance uses
     * this only for the free-form map.
     */
    private static final PutProperty getStoreForSave( GetPutProperty store ) {
        if (ConfigurationManager.isInitialized()) {
            return PropertyValueMappingPutProperty.wrapWithValueTransformer(store.toWriteOnly(),
                    Transformer.inputSetting());
        } else {
            return store.toWriteOnly();
        }
    }

    /**
     * Public and mutable; loadInstance overwrites these fields, and saveInstance, equals, hashCode
     * and isDefault read them.
     */
    public Entry.MetadataDisplayVolume headerVolume = Entry.MetadataDisplayVolume.DEFAULT;
    public int wrapStyle = WRAP_UNSET;
    public boolean isTextOnly = false;

    /**
     * Backs every name-based get and put, and is saved as a nested map under the MAP name.
     */
    private final MapPropertyStore otherProps;

    /**
     * Names whose values are left out of the full-text words; the auto-capture entries are given
     * in their namespaced form.
     */
    private static final Set<String> OMIT_ENTRY_PROPERTIES_FROM_RENDERING = ImmutableSet.of(
                    EDIT_SECTIONS,
                    EDIT_CHILDREN,
                    PROP_NAME_SHARE_ENTRY,
                    SimplePropertyNameMapper.ns(PROP_NAMESPACE_AUTO_CAPTURE, PROP_NAME_AC_URLS),
                    SimplePropertyNameMapper.ns(PROP_NAMESPACE_AUTO_CAPTURE, PROP_NAME_AC_ATTACHMENT_NUMBERS),
                    "entry_style",
                    WAS_NAMED,
                    "_class" );

    /**
     * Starts over a mutable HashMap, so properties can be added later.
     */
    public EntryProperties() { this(new HashMap<String, String>()); }

    private EntryProperties( Map<String, String> otherPropsMap ) {
        this.otherProps = new MapPropertyStore("other Entry Properties", otherPropsMap);
    }

    @Override
    public final String toString() {
        // Shows only the three typed fields, not the free-form map.
        return "[ EntryProperties " +
                "isTextOnly = " + isTextOnly + " wrapStyle = " + wrapStyle + " hdrvol = " + headerVolume +
                "  ]";
    }

    @Override
    public final boolean equals( Object other ) {
        if (other instanceof EntryProperties) {
            EntryProperties otherEntryProps = (EntryProperties) other;
            // The free-form map counts too, so two instances with equal settings but different
            // extra properties are unequal. hashCode hashes the same four values to stay
            // consistent.
            return (isTextOnly == otherEntryProps.isTextOnly)  &&
                   (wrapStyle == otherEntryProps.wrapStyle) &&
                   (headerVolume == otherEntryProps.headerVolume) &&
                   otherProps.equals(otherEntryProps.otherProps);
        } else {
            // must be of same class
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hash(isTextOnly, wrapStyle, headerVolume, otherProps);
    }

    @Override
    public final String getProperty( String name ) {
        return otherProps.getProperty(name);
    }

    @Override
    public final void putProperty(String name, String value) {
        otherProps.putProperty(name, value);
    }

    @Override
    public final String[] getPropertyNames() {
        return otherProps.getPropertyNames();
    }

    @Override
    public final boolean loadInstance( GetProperty properties ) {
        // The current field values are passed as fallbacks, so settings missing from the input
        // keep what the instance already had.
        this.isTextOnly = SimpleProperties.loadBoolean(properties, IS_TEXT_ONLY, this.isTextOnly );
        this.wrapStyle = SimpleProperties.loadInt(properties, WRAP_STYLE, this.wrapStyle );
        // Unlike the two lines above, this falls back to -1 rather than the current value, so
        // headerVolume is always replaced with whatever fromCode gives.
        this.headerVolume = Entry.MetadataDisplayVolume.fromCode(SimpleProperties.loadInt(properties, HEADER_VOLUME, -1 ));

        Map<String, String> map = new HashMap<String,String>();
        SimpleProperties.loadMap(properties, MAP, map);
        // The nested map is read into a scratch map first and then handed to the store as one
        // update.
        otherProps.updateMap(map);

        // Reports success even when the input holds none of the expected names.
        return true;
    }

    @Override
    public final void saveInstance( GetPutProperty store ) {
        SimpleProperties.saveBoolean(store, IS_TEXT_ONLY, this.isTextOnly, false );
        SimpleProperties.saveInt(store, WRAP_STYLE, this.wrapStyle, WRAP_UNSET );
        // The volume is written as its ordinal, with the DEFAULT ordinal passed as the default
        // value.
        SimpleProperties.saveInt(store, HEADER_VOLUME, this.headerVolume.ordinal(), Entry.MetadataDisplayVolume.DEFAULT.ordinal() );

        SimpleProperties.saveMap(getStoreForSave(store), MAP, otherProps.getAllProperties(), false );
    }

    /**
     * An explicit style wins. When the style is unset, text-only entries get WRAP_FIXED (2) and
     * all others get WRAP_FLOW (1).
     */
    public final int getWrapStyle() {
        if (wrapStyle != WRAP_UNSET) {
            return wrapStyle;
        }
        if (isTextOnly) {
            return WRAP_FIXED;
        }
        return  WRAP_FLOW;
    }

    public final void setOtherProperties(Map<String, String> newMap) {
        otherProps.updateMap(newMap);
    }

    public final boolean isDefault() { return equals(DEFAULT_INSTANCE); }

    /**
     * Each value is followed by one space, so the words stay apart in the indexed text.
     */
    public final void printForFulltext(PrintWriter out, BooleanSupplier rendererWantsEntryHasSectionsText  ) {
        for (String printValue : getPrintValuesForFulltext(rendererWantsEntryHasSectionsText)) {
            out.print( printValue );
            out.print( ' ' );
        }
    }

    private final Iterable<String> getPrintValuesForFulltext(BooleanSupplier rendererWantsEntryHasSectionsText) {
        final Iterable<String> propValues = getEntryPropertyValuesForFulltext();
        // The supplier is consulted only when edit_sections has a non-blank value, because of the
        // short-circuit &&.
        if (StringUtils.isNotBlank(getProperty(EDIT_SECTIONS)) && rendererWantsEntryHasSectionsText.getAsBoolean()) {
            return Iterables.concat(propValues, ImmutableList.of("ThisArticleHasSections"));
        } else {
            return propValues;
        }
    }

    private final Iterable<String> getEntryPropertyValuesForFulltext() {
        // Blank values are dropped, so an empty property adds nothing to the index.
        return getProperties(getEntryPropertyNamesForFulltext() ).values()
                .stream()
                .filter( StringUtils::isNotBlank )
                .toList();
    }

    private final Set<String> getEntryPropertyNamesForFulltext() {
        // The LinkedHashSet keeps the order that getPropertyNames returns and drops duplicates.
        return Arrays.stream(this.getPropertyNames())
                .filter( name -> !OMIT_ENTRY_PROPERTIES_FROM_RENDERING.contains( name ) )
                .collect( Collectors.toCollection(LinkedHashSet::new ) );
    }

    private final XMLTagProperty toXmlTagProperty() {
        XMLTagProperty prop = new XMLTagProperty();
        // The node name matches the MAP key under which the free-form map is saved.
        prop.setNodeName(MAP);
        saveInstance(prop);
        return prop;
    }

}
