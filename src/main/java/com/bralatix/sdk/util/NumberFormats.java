package com.bralatix.sdk.util;

import java.text.NumberFormat;
import java.util.Locale;

import com.bralatix.sdk.TractionLocale;

/** Number formats in the locale of the current thread (ThreadLocalData), for whole numbers, decimals, percentages and byte sizes. */
public class NumberFormats {

    private static final String[] BYTE_SIZE_UNITS = { "bytes", "KB", "MB", "GB", "TB", "PB" };

    private static final Locale getLocale() {
        final TractionLocale locale;
        try {
            locale = ThreadLocalData.getLocale();
        } catch (IllegalStateException noI18nFactory) { // a command-line tool loads no i18n configuration
            return Locale.getDefault();
        }
        return locale == null || locale.getLocale() == null ? Locale.getDefault() : locale.getLocale();
    }

    /** A format for whole numbers with grouping (e.g. "1,234"). */
    public static final NumberFormat getWholeNumberFormat() {
        final NumberFormat f = NumberFormat.getIntegerInstance(getLocale());
        f.setGroupingUsed(true);
        return f;
    }

    /** A format with exactly the given number of fraction digits. */
    public static final NumberFormat getDecimalFormat(final int fractionDigits) {
        final NumberFormat f = NumberFormat.getNumberInstance(getLocale());
        f.setMinimumFractionDigits(fractionDigits);
        f.setMaximumFractionDigits(fractionDigits);
        return f;
    }

    public static final String getFormattedWholeNumber(final long value) {
        return getWholeNumberFormat().format(value);
    }

    /** The fraction (e.g. 0.25) as a percentage ("25%") with the given number of fraction digits. */
    public static final String getFormattedPercentage(final double fraction, final int fractionDigits) {
        final NumberFormat f = NumberFormat.getPercentInstance(getLocale());
        f.setMinimumFractionDigits(fractionDigits);
        f.setMaximumFractionDigits(fractionDigits);
        return f.format(fraction);
    }

    /** part of total as a percentage; 0% when total is 0. */
    public static final String getFormattedPercentage(final double part, final double total, final int fractionDigits) {
        return getFormattedPercentage(total == 0 ? 0 : part / total, fractionDigits);
    }

    /** The byte size in the largest unit in which it is at least 1 (e.g. "1.5 MB"). */
    public static final String getFormattedByteSize(final double byteSize) {
        int unit = 0;
        double size = byteSize;
        while (Math.abs(size) >= 1024 && unit < BYTE_SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return getFormattedByteSize(byteSize, unit);
    }

    /** The byte size in the given unit (0 bytes, 1 KB, 2 MB, ...); bytes without, others with one fraction digit. */
    public static final String getFormattedByteSize(final double byteSize, final int unitIndex) {
        final int unit = Math.max(0, Math.min(unitIndex, BYTE_SIZE_UNITS.length - 1));
        final double size = byteSize / Math.pow(1024, unit);
        final NumberFormat f = unit == 0 ? getWholeNumberFormat() : getDecimalFormat(1);
        return f.format(size) + " " + BYTE_SIZE_UNITS[unit];
    }
}
