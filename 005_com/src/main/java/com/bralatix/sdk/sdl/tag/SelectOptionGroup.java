package com.bralatix.sdk.sdl.tag;

import java.util.List;

/**
 * Interface to allow an Iterator to be used for a select option list
 * that also has group label nodes within the list for groups of options.
 */
public interface SelectOptionGroup extends SelectOption {

    /**
     * Get the options for this group of options.
     *
     * @return the list of option values for this group
     */
    public abstract List<? extends SelectOption> getOptions();
}
