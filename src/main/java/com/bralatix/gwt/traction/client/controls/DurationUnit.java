/*
 * Describes one duration unit as its length in minutes and its localized names, and provides
 * singular or plural display text plus case-insensitive matching of typed text against any of
 * those names.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.props.NativeTypeConversion;

import java.util.ArrayList;

public class DurationUnit
{
    private int unitValueInMinutes;
    private ArrayList<String> names;

    public DurationUnit(int unitValueInMinutes, String resource)
    {
        this.unitValueInMinutes = unitValueInMinutes;
        // The resource string becomes a list of names; index 0 is used for a count of one and
        // index 1 for other counts.
        this.names = NativeTypeConversion.string2list(resource);
    }

    public int getUnitValueInMinutes()
    {
        return this.unitValueInMinutes;
    }

    public String getFormattedValue(int count)
    {
        return count + " " + getFormattedUnit(count);
    }

    public String getFormattedUnit(double count)
    {
        // A list with a single name reuses that name for every count.
        return ((count == 1.0) || (names.size() == 1)) ? names.get(0) : names.get(1);
    }

    public double getComponentValue(double count)
    {
        return count * unitValueInMinutes;
    }

    public boolean isExactMatch(String text)
    {
        text = text.toLowerCase();

        for (String name : names)
            if (name.toLowerCase().equals(text))
                return true;

        return false;
    }

    /**
     * Typed text matches when any name starts with it, e.g. "ho" matches "hour"; an empty text
     * matches every name.
     */
    public boolean isPrefixMatch(String text)
    {
        text = text.toLowerCase();

        for (String name : names)
            if (name.toLowerCase().startsWith(text))
                return true;

        return false;
    }
}
