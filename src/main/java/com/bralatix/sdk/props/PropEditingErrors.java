package com.bralatix.sdk.props;

import java.util.ArrayList;
import java.util.List;

/**
 * The problems found while parsing edited property values, each a title (what was being edited)
 * with a message.
 */
public final class PropEditingErrors {

    private final List<String> titles = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public PropEditingErrors() {
    }

    public final void addErrorMessage(String title, String message) {
        titles.add(title);
        messages.add(message);
    }

    public final boolean hasErrors() {
        return !messages.isEmpty();
    }

    /** Each error as "title: message", or only the part that is present. */
    public final String[] getErrorMessages() {
        final String[] ret = new String[messages.size()];
        for (int i = 0; i < ret.length; i++) {
            final String title = titles.get(i);
            final String message = messages.get(i);
            if (title == null || title.isEmpty()) {
                ret[i] = message;
            } else if (message == null || message.isEmpty()) {
                ret[i] = title;
            } else {
                ret[i] = title + ": " + message;
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return "PropEditingErrors" + List.of(getErrorMessages());
    }
}
