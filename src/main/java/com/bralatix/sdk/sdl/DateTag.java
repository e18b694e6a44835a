/*
 * Prints the subclass's date through the scope's SDL date formatter, wrapped as a UTC display date
 * with DateType.NONE; prints nothing when the date is null.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public abstract class DateTag extends Tag
{
	protected DateTag(Configuration config) {
		super(config);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		Date dt = getDate(scope);
		if( dt != null )
			out.print(getSdlTagDateFormatter(scope).apply(new SimplestUTCDisplayDate(DateType.NONE, dt, false)));
	}
	
	public abstract Date getDate(Scope scope);
}
