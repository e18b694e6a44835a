package com.bralatix.sdk.view.tag;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.TractionView;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Iterate over accumulated errors in a TractionView
 */
public final class ViewErrorMessages extends SimpleAbstractForeach<String> {

    public ViewErrorMessages(final Configuration configuration) {
        super(configuration);
    }

    /**
     * get errors for this view and return them
     */
    @Override
    public final Iterable<String> getSource(final Scope scope) {
        final TractionView view = scope.getContext().getTractionView();
        // Logs a warning and returns null when used outside a view.
        if (view == null) {
            logWarning(scope,
                    new ConfigurationException("Not a view?"),
                    "This tag requires a TractionView");
            return null;
        }
        if (view.hasErrors()) {
            Collection<String> errors = view.getErrorMessages();
            // the "text" attribute (default true) returns the messages as plain text
            if (NativeTypeConversion.stringToBoolean(getAttributeValue("text", scope), true)) {
                // there's not a set/map way to get the strings, so
                // create a new list and apply the HTML2PLAINTEXT function to all
                errors = errors.stream().map(StringUtil.HTML2PLAINTEXT).collect(Collectors.toList());
            }
            return errors;
        }
        // With no errors the loop runs over an empty list instead of null.
        return ImmutableList.of();
    }

}
