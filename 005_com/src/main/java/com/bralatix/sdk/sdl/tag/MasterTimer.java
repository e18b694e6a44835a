package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ThreadLocalData;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints time elapsed since this thread's master start time.
 */
public class MasterTimer extends Tag {
    public MasterTimer(Configuration config) {
        super(config);
    }


    /**
     * The name of the units property
     *
     */
    public static final String PROPERTY_UNITS = "units";

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // get the current time
        long now = System.currentTimeMillis();

        // subtract the start time
        long elapsed = now - ThreadLocalData.getMasterStartTime();

        // get the UNITS property
        String format = this.getConfiguration().getProperty( PROPERTY_UNITS );

        // Only "s", in any case, gives seconds with three decimals, e.g. 1234 ms prints as 1.234;
        // any other or missing unit prints raw milliseconds.
        if (  "s".equalsIgnoreCase( format ) ) {

            // convert to seconds
            out.print ( TimerTag.TWO_DIGITS_PLUS_THREE_DECIMALS.format(elapsed / 1000.0 ) );
        }

        else {

            // produce output
            out.print( String.valueOf(elapsed) );
        }
    }
}
