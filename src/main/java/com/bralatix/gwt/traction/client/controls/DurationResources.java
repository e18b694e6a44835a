/*
 * Converts between minute counts and readable duration text, using five units (year, week, day,
 * hour, minute) whose lengths come from work-calendar options. setup must run before any other
 * call, because it builds the unit list that formatting and parsing both read. The list runs from
 * largest to smallest unit. Formatting walks it greedily, taking whole units off the remaining
 * minutes. Parsing splits the text into number and word pairs, resolves each word to a unit and
 * sums the minutes.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

public class DurationResources
{
    /**
     * Holds the units in the order year, week, day, hour, minute, so the index constants below
     * match list positions.
     */
    private ArrayList<DurationUnit> units;

    private static final int YEAR = 0;
    private static final int WEEK = 1;
    private static final int DAY = 2;
    private static final int HOUR = 3;
    private static final int MINUTE = 4;

    /**
     * Defaults are passed to string2int as the fallback when an option is absent or not a number.
     */
    private int hoursPerDay = 8;
    private int daysPerWeek = 5;
    private int weeksPerYear = 52;

    public void setup(Options table)
    {
        hoursPerDay = NativeTypeConversion.string2int(table.getString("hoursPerDay"), hoursPerDay);
        daysPerWeek = NativeTypeConversion.string2int(table.getString("daysPerWeek"), daysPerWeek);
        weeksPerYear = NativeTypeConversion.string2int(table.getString("weeksPerYear"), weeksPerYear);

        units = new ArrayList<DurationUnit>();

        // Unit lengths multiply up from minutes; with the defaults a year is 60*8*5*52 = 124800
        // minutes, a week 2400 and a day 480.
        units.add(new DurationUnit(60 * hoursPerDay * daysPerWeek * weeksPerYear, i18n.core.gwtrpc_duration_unit_year()));
        units.add(new DurationUnit(60 * hoursPerDay * daysPerWeek, i18n.core.gwtrpc_duration_unit_week()));
        units.add(new DurationUnit(60 * hoursPerDay, i18n.core.gwtrpc_duration_unit_day()));
        units.add(new DurationUnit(60, i18n.core.gwtrpc_duration_unit_hour()));
        units.add(new DurationUnit(1, i18n.core.gwtrpc_duration_unit_minute()));
    }

    public String getFormattedDuration(int minutes)
    {
        // Zero gets an explicit "0" because no unit would have a positive count and the builder
        // would stay empty.
        if (minutes == 0)
            return "0";

        StringBuilder sb = new StringBuilder();

        // Each call returns the minutes left over, which the next smaller unit then consumes; e.g.
        // with defaults 545 gives 1 day (480), then 1 hour (60), then 5 minutes.
        for (DurationUnit unit : units)
            minutes = addFormattedComponent(minutes, unit, sb);

        return sb.toString();
    }

    public int addFormattedComponent(int minutes, DurationUnit unit, StringBuilder sb)
    {
        int unitValue = unit.getUnitValueInMinutes();
        // Subtracting the remainder first makes this whole-unit division; e.g. 545 with a
        // 480-minute day gives (545 - 65) / 480 = 1.
        int count = (minutes - minutes % unitValue) / unitValue;

        // Units with no whole count are left out, and ", " is added only between components that
        // appear.
        if (count > 0)
        {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(unit.getFormattedValue(count));
        }

        return minutes - count * unitValue;
    }

    /**
     * Example "2h30m": the first letter ends the number "2", the next digit closes the component
     * ("2","h"), and the end of the string closes ("30","m"), giving 150 if those letters resolve
     * to hour and minute. A leading word with no number gets number "" and counts as one.
     */
    public int parseTimeInMinutes(String string)
    {
        int start = 0;
        String number = null;
        StringBuilder text = new StringBuilder();

        ArrayList<DurationComponent> components = new ArrayList<DurationComponent>();

        // Remove common separators
        string = string.replaceAll("[,; ]", "");

        int length = string.length();
        for (int i = 0; i < length; ++i)
        {
            char c = string.charAt(i);

            switch (c)
            {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '.':
                    if (number != null)
                    {
                        components.add(parseComponent(number, text.toString()));
                        number = null;
                        start = i;
                        text = new StringBuilder();
                    }
                    break;

                default:
                    if (number == null)
                        number = string.substring(start, i);
                    text.append(c);
                    break;
            }
        }

        // Handles text that ends in a number with no unit word, such as a bare "45"; the whole
        // string becomes the number with an empty unit text.
        if ((number == null) && (start < length))
            number = string.substring(start);

        if (number != null)
            components.add(parseComponent(number, text.toString()));

        int minutes = 0;

        for (DurationComponent component : components)
            minutes += component.getValueInMinutes();

        return minutes;
    }

    private DurationComponent parseComponent(String number, String text)
    {
        // An empty number means a unit word appeared alone, so it counts as one of that unit.
        double count = (number.equals("")) ? 1.0 : GwtUtil.parseFloat(number);
        DurationUnit unit = parseDurationUnit(count, text);

        return new DurationComponent(count, unit);
    }

    /**
     * Resolution tries an exact name, then a name prefix, then an exact match on the first
     * character alone. Because units are scanned from year down to minute, the larger unit wins
     * when several match.
     */
    private DurationUnit parseDurationUnit(double count, String text)
    {
        if (text.equals(""))
            return getDefaultDurationUnit(count);

        for (DurationUnit cur : units)
            if (cur.isExactMatch(text))
                return cur;

        for (DurationUnit cur : units)
            if (cur.isPrefixMatch(text))
                return cur;

        text = text.substring(0, 1);
        for (DurationUnit cur : units)
            if (cur.isExactMatch(text))
                return cur;

        return getDefaultDurationUnit(count);
    }

    private DurationUnit getDefaultDurationUnit(double count)
    {
        // A unitless count of 10 or more is read as minutes and a smaller one as hours, so "90"
        // gives 90 minutes but "2" gives 120.
        return (count >= 10.0) ? this.units.get(MINUTE) : this.units.get(HOUR);
    }
}
