package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * This SDL tag prints a date variable using the scope's UTC display date formatter.
 */
public class VariableLocalDate extends VariableLocalGet
{
    public VariableLocalDate(Configuration config)
    {
        super(config);
    }

    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        Object value = null;
        String name = VariableLocalGet.getNameFromAttribute(scope, this);
        if (name != null) value = retrieve(scope, this, name, ATTR_INDEX);

        // Don't print anything in case of null.
        if (value != null && (value instanceof Date))
        {
            out.print(
                (String)(getSdlTagUTCDisplayDateFormatter(scope)
                    .apply(new DateUtil.SimplestUTCDisplayDate((Date)value, false))));
        }
    }
}
