/*
 * Converts focus-range settings between a text encoding and immutable FocusRangeParameters values
 * (a unit code plus a count), and turns them into a DateRange relative to a reference date.
 * fromEncoding parses "unit:count" text and falls back to NONE on any input it cannot accept.
 * getEncoding writes the same textual form back. asDateRange builds the concrete range for a given
 * date. Equality and hashing use both fields, so parsed values compare equal to the shared
 * constants.
 */
package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A base class defining a section that can be produced consistently given at least these values.
 */
@Beta
public abstract class AbstractComplexSectionProperty implements SectionDefinition, ComplexProperty {

	/**
	 * A wrapper for the needed focus range parameters.
	 * 
	 * <p>
	 * Objects will be immutable and will be thread-safe.
	 */
	public static final class FocusRangeParameters {
		/**
		 * NONE (unit code 0) encodes as "" and maps to a null range, while ALL uses code 15, for
		 * which asDateRange ignores lastN.
		 */
		public static final FocusRangeParameters NONE = new FocusRangeParameters(0, -1);
		public static final FocusRangeParameters ALL = new FocusRangeParameters(15, -1);

		/**
		 * Blank text gives NONE, and "all" in any case gives ALL. Other text must be "unit:count",
		 * and parts after the second are ignored. Text with no colon, a unit outside codes 10–14,
		 * or a bad count gives NONE. For example, a unit string that DateRange maps to 12 with
		 * ":3" yields (12, 3).
		 */
		public static final FocusRangeParameters fromEncoding(String encoding) {
			if (StringUtils.isBlank(encoding)) {
				return NONE;
			}
			else if ("all".equalsIgnoreCase(encoding)) {
				return ALL;
			}

			final String[] parts = encoding.split(":");
			if (parts.length < 2) {
				return NONE;
			}

			// Unrecognised unit text falls back to code 0, which the default branch turns into
			// NONE.
			final int unitCode = DateRange.getRangeUnit(parts[0], 0); 
			switch (unitCode) {
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					// Unparsable counts become -1, so "x" and "-2" are both rejected, while "0" is
					// accepted.
					final int backSlice = NativeTypeConversion.stringToInt(parts[1], -1);
					if (backSlice < 0) {
						return NONE;
					}
					return new FocusRangeParameters(unitCode, backSlice);
				default:
					return NONE;		
			}
		}
		
		private final int unitCode;
		private final int lastN;
		
		/**
		 * Standard multi-value constructor.
		 */
		public FocusRangeParameters(int unitCode, int lastN) {
			this.unitCode = unitCode;
			this.lastN = lastN;
		}
		
		@Override
		public final String toString() {
			return Objects.toString(getEncoding(), "(none)");
		}
		
		/**
		 * Matches both fields, so a parsed value equal to a constant's fields equals that
		 * constant; hashCode below uses the same pair.
		 */
		@Override
		public final boolean equals(Object other) {
			if (other instanceof FocusRangeParameters) {
				final FocusRangeParameters otherParams = (FocusRangeParameters)other;
				return (unitCode == otherParams.unitCode) && (lastN == otherParams.lastN);
			}
			else {
				return false;
			}
		}
		
		@Override
		public final int hashCode() {
			return Objects.hash(unitCode, lastN);
		}
		
		/**
		 * Returns a {@link DateRange} containing all the configured date on or before the given reference date.
		 */
		public final DateRange asDateRange(Date now) {
			final StandardDateRange range;
			
			// Codes 10–14 pass lastN - 1 to StandardDateRange, so lastN 3 passes 2 and lastN 0
			// passes -1. Code 15 uses the two-argument form, and any other code, including NONE's
			// 0, returns null, so callers must handle null.
			switch (unitCode) {
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					range = new StandardDateRange(now, unitCode, lastN - 1, 0);
					break;
				case 15:
					range = new StandardDateRange(now, 15);
					break;
				default:
					range = null;
					break;		
			}
			return range;		
		}

		/**
		 * Code 0, or a code with no unit string, gives "". A unit string of "all" gives "all"
		 * whatever lastN is. Otherwise a negative lastN gives "", and any other value gives the
		 * "unit:lastN" form that fromEncoding parses.
		 */
		public final String getEncoding() {
			if (unitCode == 0) {
				return "";
			}

			final String rangeUnitStr = DateRange.getRangeUnitString(unitCode, null);
			if (rangeUnitStr == null) {
				return "";
			}
			else if ("all".equals(rangeUnitStr)) {
				return "all";
			}
			
			if (lastN < 0) {
				return "";
			}
			
			return rangeUnitStr + ":" + lastN;
		}
	}
}
