package com.bralatix.sdk.util;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Units for simple duration values such as "30s", "10m", "2h", "7d" or "1w"; a number without a unit is in seconds. */
public enum SimpleDurationUnit {
    MILLISECONDS("ms", ChronoUnit.MILLIS),
    SECONDS("s", ChronoUnit.SECONDS),
    MINUTES("m", ChronoUnit.MINUTES),
    HOURS("h", ChronoUnit.HOURS),
    DAYS("d", ChronoUnit.DAYS),
    WEEKS("w", ChronoUnit.WEEKS);

    /** The unit of values without one. */
    public static final SimpleDurationUnit DEFAULT = SECONDS;

    private static final Pattern VALUE = Pattern.compile("\\s*(-?\\d+)\\s*([a-zA-Z]*)\\s*");

    private final String abbreviation;
    private final ChronoUnit unit;

    private SimpleDurationUnit(final String abbreviation, final ChronoUnit unit) {
        this.abbreviation = abbreviation;
        this.unit = unit;
    }

    public final String getAbbreviation() {
        return abbreviation;
    }

    public final Duration toDuration(final long amount) {
        return Duration.of(amount, unit);
    }

    /** The unit with the abbreviation or name (case-insensitive), or null. */
    public static final SimpleDurationUnit fromAbbreviationOrName(final String s) {
        for (final SimpleDurationUnit u : values()) {
            if (u.abbreviation.equalsIgnoreCase(s) || u.name().equalsIgnoreCase(s)) return u;
        }
        return null;
    }

    /** Parses a value such as "10m" (a bare number is in DEFAULT units); null for null, blank or unparsable values. */
    public static final Duration defaultParseValue(final String value) {
        if (value == null) return null;
        final Matcher m = VALUE.matcher(value);
        if (!m.matches()) return null;
        final SimpleDurationUnit u = m.group(2).isEmpty() ? DEFAULT : fromAbbreviationOrName(m.group(2).toLowerCase(Locale.ROOT));
        return u == null ? null : u.toDuration(Long.parseLong(m.group(1)));
    }
}
