/*
 * Computes the signed time between a start and an end date and prints it as whole days, raw
 * milliseconds or a fully formatted duration. Both dates come from millisecond attributes, and a
 * missing or non-numeric value becomes the context's today's date. The "normal" format hands work
 * to an inner FormatDuration tag that this tag builds with the same configuration, attributes,
 * filename, line number and children. The millisecond difference reaches that inner tag through a
 * scope variable, which is written just before it is evaluated and cleared afterwards.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.tag.lang.LoopNone;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DateDifferenceDuration extends Tag {
	/**
	 * Scope variable that carries the computed difference to the inner formatter;
	 * getFormattedNormal writes and clears it, and getMilliseconds reads it.
	 */
	private static final String VAR_MS_COMPUTED = "__ms_computed";
	
	private static class DateDifferenceFormatDuration extends FormatDuration {
		@Override
		protected final DurationFormats.Values getDurationValues(Scope scope) {
			return new DateDifferenceProperties(scope);
		}
		
		/**
		 * Supplies the whole duration as milliseconds and reports zero for every larger unit. Its
		 * base is built from the inner tag's attributes, which match this tag's because
		 * addAttribute forwards each one.
		 */
		private final class DateDifferenceProperties extends DurationFormats.GetPropertyValues {
			private final Scope scope;
			
			public DateDifferenceProperties(Scope scope) {
				super(getAttributesAsGetProperty(scope));
				this.scope = scope;
			}
			
			@Override public final double getMilliseconds() {
				return SimpleProperties.loadDouble(scope, VAR_MS_COMPUTED);
			}
			
			@Override public final double getSeconds() {
				return 0;
			}
			
			@Override public final double getMinutes() {
				return 0;
			}
			
			@Override public final double getHours() {
				return 0;
			}
			
			@Override public final double getDays() {
				return 0;
			}
			
			@Override public final double getWeeks() {
				return 0;
			}
			
			@Override public final double getYears() {
				return 0;
			}
		}
	}
	
	/**
	 * Every setter below forwards to this tag so that it evaluates as if it were the outer tag.
	 */
	private final FormatDuration formatDuration = new DateDifferenceFormatDuration();
	
	@Override public void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		formatDuration.setConfiguration(config);
	}
	
	@Override public void addAttribute(Attribute attribute) {
		super.addAttribute(attribute);
		formatDuration.addAttribute(attribute);
	}
	
	@Override public void setFilename(String filename) {
		super.setFilename(filename);
		formatDuration.setFilename(filename);
	}
	
	@Override public void setLineNumber(int lineNumber) {
		super.setLineNumber(lineNumber);
		formatDuration.setLineNumber(lineNumber);
	}
	
	/**
	 * Children are stored only on the inner formatter, yet hasChildren still reports true.
	 */
	@Override public void addChild(Template newChild) {
		formatDuration.addChild(newChild);
	}
	
	@Override public void setChildren(Template[] newChildren) {
		formatDuration.setChildren(newChildren);
	}
	
	@Override public boolean hasChildren() { return true; }
	
	@Override public List<LoopNone> getVirtualLoopNoneChildren(Scope scope, boolean[] canCacheResult) {
		return formatDuration.getVirtualLoopNoneChildren(scope, canCacheResult);
	}
	
	@Override public final void eval(Scope scope, PrintWriter out) throws IOException {
		final String formatted = getFormattedDuration(scope, getDurationStartDate(scope), getDurationEndDate(scope));
		if (formatted != null) out.print(formatted);
	}
	
	/**
	 * When either date is null, the default attribute is returned; if that is also null, eval
	 * prints nothing.
	 */
	private final String getFormattedDuration(Scope scope, Date start, Date end) {
		if (start == null || end == null) return getDefaultValue(scope);
		
		final long asMillis = end.getTime() - start.getTime();
		
		// A missing format becomes "days" through getFormat, and any unrecognised value also falls
		// through to the days output.
		switch (StringUtils.defaultString(getFormat(scope)).toLowerCase()) {
			case "normal":
				return getFormattedNormal(scope, asMillis);
				
			case "raw":
				return String.valueOf(asMillis);
				
			case "days":
			default:
				return getFormattedDays(scope, asMillis);
		}
	}
	
	protected String getFormat(Scope scope) {
		return getAttributeValue("format", scope, "days");
	}
	
	private final String getFormattedNormal(Scope scope, long asMillis) {
		// The value is saved before evaluation, and the finally block clears it even after an
		// IOException, so a stale difference cannot leak into later evaluations in the same scope.
		SimpleProperties.saveDouble(scope, VAR_MS_COMPUTED, asMillis);
		try {
			return formatDuration.getEvalResult(scope);
		}
		catch (IOException e) {
			Debug.logError(e, "Failed to evaluate " + formatDuration);
			return "";
		}
		finally {
			SimpleProperties.saveString(scope, VAR_MS_COMPUTED, null);
		}
	}
	
	private final String getFormattedDays(Scope scope, long asMillis) {
		// Integer division truncates toward zero: 129600000 ms (1.5 days) gives 1, and -129600000
		// ms gives -1.
		final int days = (int)(asMillis / 24 / 60 / 60 / 1000);
		
		// Only exactly 1 takes the singular unit, so -1 is shown with the plural unit.
		String units = days == 1 ? i18n.core("slice_day") : i18n.core("slice_day_plural");
		
		final String formatted = days + " " + units;
		if (! useHtml(scope)) return formatted;
		
		String cls;
		// The CSS class follows the sign of the truncated day count, so a gap of 20 hours is
		// marked "zero".
		if (days < 0) cls = "neg";
		else if (days == 0) cls = "zero";
		else cls = "pos";
		
		return "<span class=\"" + cls + "\">" + formatted + "</span>";
	}
	
	protected boolean useHtml(Scope scope) {
		// When the html attribute is absent, the null value falls back to true, so the span is
		// wrapped by default.
		return NativeTypeConversion.stringToBoolean(getAttributeValue("html", scope, null), true);
	}
	
	protected Date getDurationStartDate(Scope scope) {
		return getDateFromAttributeValue(scope, "start");
	}
	
	protected Date getDurationEndDate(Scope scope) {
		return getDateFromAttributeValue(scope, "end");
	}
	
	protected Date getDateFromAttributeValue(Scope scope, String attrName) {
		// With both attributes missing, both dates become today's date and the difference is 0.
		return getDateFromAttributeValue(scope, attrName, scope.getContext().getTodaysDate());
	}
	
	protected Date getDateFromAttributeValue(Scope scope, String attrName, Date defaultValue) {
		// Long.MIN_VALUE serves as the "unparseable" marker, so that exact literal is treated as
		// missing as well.
		final long raw = NativeTypeConversion.string2long(getAttributeValue(attrName, scope), Long.MIN_VALUE);
		if (raw == Long.MIN_VALUE) return defaultValue;
		return new Date(raw);
	}
	
	protected String getDefaultValue(Scope scope) {
		return getAttributeValue("default", scope, null);
	}
}
