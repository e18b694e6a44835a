package com.bralatix.settings.special;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Select;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link Select} of fonts targetted for a text area or other input element.
 * <p/>
 * Recognized properties are as follows:
 * <ul>
 * <li><b>{@value com.bralatix.settings.special.FontSelect#KEY_OPTIONS_REQUESTED}</b> - A list of names of fonts
 * that are added to this {@link Select.SingleSelectEditor}'s options if they are available in this environment. The
 * display name of each font in the Select dropdown is taken from the localization string in the "core" bundle named
 * "fontface_", the name of the font and "_displayname", falling back to the name of the font. If a font is not
 * available, it is silently skipped in Select creation. For example, if the font name were "New Font", you would
 * create an entry in core_en_US.properties: {@code fontface_New Font_displayname = Pretty New Font}.
 * </li>
 * <li><b>options</b> - (Multi-valued, optional.) A list of names of fonts in the same form as {@code
 * options_requested} that are added to the Select whether or not they are available.</li>
 * </ul>
 */
public final class FontSelect extends Select {
    //CHECKSTYLE:MAGIC:OFF
    private static final String KEY_OPTIONS_REQUESTED = "options_requested";
    //CHECKSTYLE:MAGIC:ON

    /**
     * @return The set of font names provided by the {@link GraphicsEnvironment} of this process or a sensible default
     * if it could not be retrieved.
     */
    private static final Set<String> getAvailableFontFamilyNames() {
        final Set<String> availableFontNames;
        try {
            // Looking up fonts can fail at runtime, for example on a headless server with no
            // usable graphics environment.
            availableFontNames = new HashSet<String>(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                              .getAvailableFontFamilyNames()));
        } catch (final RuntimeException e) {
            Debug.logError(e, "Failed to retrieve the fonts available in this environment");
            // A fixed set of common fonts is used when the lookup fails, so requested fonts among
            // them can still be offered.
            return ImmutableSet.of("Arial", "Courier", "Times New Roman", "Verdana");
        }
        return availableFontNames;
    }

    /**
     * @return A {@link Select.SingleSelectEditor} whose options are the fonts available in this environment that are
     * dynamically added, as determined by {@code options_requested}, and the fonts that are configured in {@code
     * options}.
     */
    @Override
    protected final SingleSelectEditor getSelectEditor(final SettingContainer container) {
        final Configuration config = getConfiguration();
        final Select.SingleSelectEditor ret = this.getSelectEditor(SimpleProperties.loadString(
            config, "selecttype", DEFAULT_TYPE));
        ret.init(this);
        // Requested fonts that are available come first, then the fonts listed under options,
        // which are always added.
        addRequestedAvailableFromEnvironment(config, ret);
        addOther(config, ret);
        return ret;
    }

    /**
     * Adds the fonts to {@code editor} that are requested via the property {@code options_requested} in
     * {@code config}.
     *
     * @param config The {@link Configuration} to parse.
     * @param editor The {@link Select.SingleSelectEditor} to set the options for.
     */
    private final void addRequestedAvailableFromEnvironment(final Configuration config,
                                                            final Select.SingleSelectEditor editor) {
        final Set<String> requestedFontNames = new LinkedHashSet<String>();
        SimpleProperties.loadList(config, KEY_OPTIONS_REQUESTED, requestedFontNames, 1);

        final Set<String> availableFontNames = getAvailableFontFamilyNames();

        for (final String requestedFontName : requestedFontNames) {
            // Names must match a family name exactly; a requested font that is not installed is
            // skipped without a message.
            if (availableFontNames.contains(requestedFontName)) {
                addFont(editor, requestedFontName);
            }
        }
    }

    /**
     * Adds the fonts to {@code editor} that are provided via the {@code config} property {@code options}.
     *
     * @param config The {@link Configuration} to parse.
     * @param editor The {@link Select.SingleSelectEditor} to set the options for.
     */
    private final void addOther(final Configuration config, final Select.SingleSelectEditor editor) {
        final List<String> options = new ArrayList<String>();
        SimpleProperties.loadList(config, "options", options, 1);
        for (final String fontName : options) {
            addFont(editor, fontName);
        }
    }

    /**
     * Adds the font identified by {@code fontName} to {@code editor} with an explicit label that can be translated in
     * localization files.
     *
     * @param editor The {@link Select.SingleSelectEditor} to add the font to.
     * @param fontName The common name of the font to add.
     */
    private static final void addFont(final Select.SingleSelectEditor editor, final String fontName) {
        // A missing localization key falls back to the font name itself as the label.
        editor.addOption(fontName, i18n.core("fontface_" + fontName + "_displayname", fontName));
    }
}
