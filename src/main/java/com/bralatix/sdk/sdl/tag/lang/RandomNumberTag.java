/*
 * Prints one random number from a SecureRandom shared by all instances. It prints a long by
 * default, or a double when the type attribute asks for floating point. Bounds come from the min
 * and max attributes, defaulting to 0 and Integer.MAX_VALUE. The long range includes max and the
 * double range excludes it. An invalid range logs a warning and prints nothing.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;

public class RandomNumberTag extends Tag {
	
	private static final String ATTR_TYPE = "type";
	private static final SecureRandom random;
	
	static {
		random = new SecureRandom();
	}
	
	/**
	 * Draws a single value from a one-element stream; the stream methods throw
	 * IllegalArgumentException when start is not below end.
	 */
	private static final long getRandomLong(long startInclusive, long endExclusive) throws IllegalArgumentException {
		return random.longs(1, startInclusive, endExclusive).iterator().nextLong();
	}
	
	private static final double getRandomDouble(double startInclusive, double endExclusive) throws IllegalArgumentException {
		return random.doubles(1, startInclusive, endExclusive).iterator().nextDouble();
	}

	public RandomNumberTag(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope context, PrintWriter out) throws IOException {
		if ("double".equals(getType(context))) {
			double min = getMinimumDoubleValue(context);
			double max = getMaximumDoubleValue(context);
			try {
				out.print(getRandomDouble(min, max));
			} catch (IllegalArgumentException e) {
				String warning = "Invalid input for random number generation with range [" + min + "," + max + ")";
				logWarning(context, e, warning);
			}
		} else {
			// the random range has an inclusive min and an exclusive max,
			// so max is raised by one to make it inclusive as well
			long min = getMinimumLongValue(context);
			long max = getMaximumLongValue(context);
			// Long.MAX_VALUE is not raised, to avoid overflow, so that bound stays exclusive.
			// Example: min 1, max 6 becomes [1,7) and yields 1 to 6; min 5, max 5 becomes [5,6)
			// and always yields 5.
			if (max != Long.MAX_VALUE) {
				// because max is an exclusive limit
				++max;
			}
			try {
				out.print(getRandomLong(min, max));
			} catch (IllegalArgumentException e) {
				String warning = "Invalid input for random number generation with range [" + min + "," + max + ")";
				logWarning(context, e, warning);
			}
		}
	}
	
	protected String getType(Scope context) {
		// The trimmed value is matched case-sensitively against the listed spellings; anything
		// else, including an empty value, selects long.
		return switch(getAttributeValueTrimmedOrEmpty(ATTR_TYPE, context)) {
		case "f", "d", "fp", "floatingpoint", "floating_point", "double" -> "double";
		default -> "long";
		};
	}
	
	protected long getMinimumLongValue(Scope context) {
		return NativeTypeConversion.stringToLong(getAttributeValue("min", context), 0);
	}
	
	protected long getMaximumLongValue(Scope context) {
		// The default upper bound is Integer.MAX_VALUE, not Long.MAX_VALUE, so the overflow guard
		// above only matters for explicit values.
		return NativeTypeConversion.stringToLong(getAttributeValue("max", context), Integer.MAX_VALUE);
	}
	
	protected double getMinimumDoubleValue(Scope context) {
		return NativeTypeConversion.stringToDouble(getAttributeValue("min", context), 0d);
	}
	
	protected double getMaximumDoubleValue(Scope context) {
		return NativeTypeConversion.stringToDouble(getAttributeValue("max", context), Integer.MAX_VALUE);
	}

}
