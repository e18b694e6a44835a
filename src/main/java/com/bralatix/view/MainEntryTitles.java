package com.bralatix.view;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

/**
 * Gets the title from the primary entry: titleprefix parameter shows
 * up as a prefix to the title, titlesuffix is the suffix.
 *
 * Override getEntry if you want to get the entry from a different
 * place.
 */
public class MainEntryTitles extends TitleProvider {

    /**
     * Configuration keys read once in the constructor; a missing key leaves the matching field
     * null and that part is skipped.
     */
    public static final String TITLE_PREFIX =  "titleprefix";
    public static final String TITLE_SUFFIX =  "titlesuffix";

    private final String titlePrefix;
    private final String titleSuffix;

    ////////////////////////////////////////////////////////////

    public MainEntryTitles(ViewAssembly view) {
        super(view);

        Configuration config = this.viewConfig();
        titlePrefix = config.getProperty(TITLE_PREFIX);
        titleSuffix = config.getProperty(TITLE_SUFFIX);
    }

    ////////////////////////////////////////////////////////////
    // lazily load the entry, which subclasses may supply

    private Entry msg_ = null;
    /**
     * Caches the first non-null result of getEntry. A null result is not cached, so a later call
     * tries getEntry again.
     */
    private Entry msg() {
        if (msg_ == null) {
            msg_ = getEntry();
        }

        return msg_;
    }

    /**
     * Find the entry, by default it's the main entry, but this can be
     * overridden by a subclass.
     */
    public Entry getEntry() {
        return this.getMainEntry();
    }

    /**
     * Get the section title
     */
    @Override
    public String getSectionTitle() {
        String ret;

        Entry msg = msg();
        if (msg != null) {
            // Page-style entries show their HTML title text. Any other entry shows its numeric
            // entry id as a string.
            if (msg.isPageStyle()) {
                ret = msg.getTitleHtmlText();
            } else {
                ret = String.valueOf(msg.getTractionId().getEntry());
            }
        }

        else {
            // Without an entry the section title is the localized error text, never null.
            ret = i18n.core("Error");
        }

        return ret;
    }

    /**
     * This is the HTML page title (like in the title bar)
     */
    @Override
    public String getHtmlTitle() {
        StringBuilder ret = new StringBuilder();
        handlePrefix(ret);  /* prefix */

        Entry msg = msg();
        if (msg != null) {
            // always show the name; for some entry types the title
            // text is appended as well

            ret.append(msg.getTractionId().getName());

            // Only these entry types get ": " and the title text after the name. Every other type
            // shows the name alone.
            switch (msg.getEntryType()) {
            case Entry.Type.OTHER:
            case Entry.Type.CONTENT:
            case Entry.Type.UPDATE:
            case Entry.Type.PROXY:
            case Entry.Type.TEMPLATE:
                ret.append(": ");
                ret.append(msg.getTitleText());

            break;
            default:
                // leave as just the leading name
                break;
            }
        }

        else {
            // we can't find it, so that's an error
            ret.append(i18n.core("Single_Entry"));
        }

        // The suffix step also appends the single target section title. Both getHtmlTitle and
        // getPageTitle therefore end with it when one exists.
        handleSuffix(ret); /* suffix */
        return ret.toString();
    }

    //////////////////////////////////////////

    /** prefix goes in front of the result */
    private final void handlePrefix(StringBuilder ret) {
        // The space is added only with a prefix, so an unset prefix leaves no leading blank.
        if (titlePrefix != null) {
            ret.append(titlePrefix);
            ret.append(" ");
        }

    }

    /** suffix goes on the title after a trailing > and the section title */
    private final void handleSuffix(StringBuilder ret) {
        // Order is fixed: configured suffix first, then the section title, each after " > ". With
        // suffix "Docs" and section "News" the title ends "name > Docs > News".
        if (titleSuffix != null) {
            ret.append(" > ");
            ret.append(titleSuffix);
        }

        String singleSectionTitle = HomeTitles.getSingleTargetSectionTitle(this.context);

        if (singleSectionTitle != null) {
            ret.append(" > ");
            ret.append(singleSectionTitle);
        }
    }

    //////////////////////////////////////////

    /**
     * Builds a simple title from the entry name
     */
    @Override
    public String getPageTitle() {
        StringBuilder ret = new StringBuilder();
        handlePrefix(ret);  /* prefix */

        Entry msg = msg();
        if (msg != null) {
            // only show the name
            ret.append(msg.getTractionId().getName());
        }

        else {
            // we can't find it, so that's an error
            ret.append(i18n.core("Single_Entry"));
        }

        handleSuffix(ret); /* suffix */
        return ret.toString();
    }

    //////////////////////////////////////////

    @Override
    public boolean allowsURLParameterOverride() {
        // The titles here always come from the entry and configuration, never from URL parameters.
        return false;
    }

}
