package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.util.UTCDisplayDateFormats;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class AbstractDateTag extends Tag {
	protected AbstractDateTag(Configuration config) {
		super(config);
	}

	
	/**
	 * The default date and time format specs are taken from the enclosing tag. This lets
	 * subclasses override them per scope.
	 */
	public class DateTagDisplayDateFormatOptions extends DefaultSDLTagUTCDisplayDateFormatOptions {
		
		private final Scope scope;
		
		public DateTagDisplayDateFormatOptions(Scope scope) {
			super(scope);
			this.scope = scope;
		}
		
		@Override
		protected String getDefaultDateFormatSpec() {
			return AbstractDateTag.this.getDefaultDateFormat(scope);
		}
		
		@Override
		protected String getDefaultTimeFormatSpec() {
			return AbstractDateTag.this.getDefaultTimeFormat(scope);
		}
		
	}
	
	/**
	 * If the date is null, the default value is printed instead, and nothing is printed when that
	 * is also null.
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		UTCDisplayDate date = getUTCDisplayDate(scope);
		if (date != null)
			out.print(UTCDisplayDateFormats.getFormattedDate(date, getUTCDisplayDateFormattingOptions(scope)));
		else {
			String defaultValue = getDefaultPrintValue(scope);
			if (defaultValue != null)
				out.print(defaultValue);
		}
	}
	
	@Override
	protected UTCDisplayDateFormats.Options getUTCDisplayDateFormattingOptions(Scope scope) {
		return new DateTagDisplayDateFormatOptions(scope);
	}
	
	/** Return the UTC date to format and print.
	 * Can return null, in which case the default print value (if any) is printed instead. */
	protected abstract UTCDisplayDate getUTCDisplayDate(Scope scope);
	
	protected String getDefaultPrintValue(Scope scope) {
		return null;
	}
	
	/** Default date format to use if none specified in the date tag's attributes. Can return null. */
	protected String getDefaultDateFormat(Scope scope) {
		return null;
	}
	
	/** Default time format to use if none specified in the date tag's attributes. Can return null. */
	protected String getDefaultTimeFormat(Scope scope) {
		return null;
	}
	
}
