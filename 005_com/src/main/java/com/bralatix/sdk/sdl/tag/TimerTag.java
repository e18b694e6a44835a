package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * <p>SDL tag that is base class for all the timer's tags. It
 * uses the start, lap, and stop tags.</p>
 * <p>This uses <code>System.currentTimeMillis</code> to get the time. So keep in mind that
 * time is measured in millis but output and converted into seconds. Also, if
 * the running timer name is not unique it can not be garanteed to work correctly.
 * For example, having a nested running timer with same name as its ancester...</p>
 * <p>NOTE: Each time you start the timer. Make sure that you stop it or else it can
 * screw up things...</p>
 * <p><b>Valid Tag Attributes:</b></p>
 * <ul>
 *     <li><b>name</b> &mdash; The name of the timer you want. It defaults is
 *     "timer". <b>Tip</b>: You will be needing it more then once.</li>
 * </ul>
 */
public abstract class TimerTag extends Tag
{
	protected TimerTag(Configuration config)
	{
		super(config);
	}

    /** The suffix to attach to the timer name to specify when it was started in milliseconds */
    public static final String START_TIME_MILLIS_VARIABLE_SUFFIX = ".starttime.raw";    
    /** The suffix to attach to the timer name to specify when it was started in seconds */
    public static final String START_TIME_SECONDS_VARIABLE_SUFFIX = ".starttime.formatted";
    /** The suffix to attach to the timer name to specify the last lap was ran in milliseconds */
    public static final String LAP_TIME_MILLIS_VARIABLE_SUFFIX = ".laptime.raw";
    /** The suffix to attach to the timer name to specify when the last lap was ran in seconds */
    public static final String LAP_TIME_SECONDS_VARIABLE_SUFFIX = ".laptime.formatted";
    /** The suffix to attach to the timer name to specify when it was stopped in milliseconds */
    public static final String STOP_TIME_MILLIS_VARIABLE_SUFFIX = ".stoptime.raw";
    /** The suffix to attach to the timer name to specify when it was stopped in seconds */
    public static final String STOP_TIME_SECONDS_VARIABLE_SUFFIX = ".stoptime.formatted";
    /** The suffix to attach to the timer name to specify how long it took to be stopped in milliseconds */
    public static final String ELAPSED_TIME_MILLIS_VARIABLE_SUFFIX = ".elapsed.millis";
    /** The suffix to attach to the timer name to specify how long it took to be stopped in seconds */
    public static final String ELAPSED_TIME_SECONDS_VARIABLE_SUFFIX = ".elapsed.seconds";
    /** The suffix to attach to the timer name to specify the duration in milliseconds between the last lap and the previous timer action */
    public static final String ELAPSED_LAP_TIME_MILLIS_VARIABLE_SUFFIX = ".elapsed.lap.millis";
    /** The suffix to attach to the timer name to specify the duration in seconds between the last lap and the previous timer action */
    public static final String ELAPSED_LAP_TIME_SECONDS_VARIABLE_SUFFIX = ".elapsed.lap.seconds";
    /** Format for the output; DecimalFormat is not thread-safe, so this shared instance synchronizes its formatting */
    public static final NumberFormat TWO_DIGITS_PLUS_THREE_DECIMALS = new DecimalFormat( "#00.000" )
    {
        @Override
        public synchronized StringBuffer format( double number, StringBuffer result, FieldPosition fieldPosition )
        {
            return super.format( number, result, fieldPosition );
        }

        @Override
        public synchronized StringBuffer format( long number, StringBuffer result, FieldPosition fieldPosition )
        {
            return super.format( number, result, fieldPosition );
        }
    };
    
    public static final String ATTR_TIMER_NAME = "name";
    public static final String ATTR_SUMMARY_TIMER_NAME = "summary";
    public static final String DEFAULT_TIMER_NAME = "timer";

    /** Summary suffix */
    public static final String TIMER_SUMMARY_VARIABLE_NAME_SUFFIX = "__summary";

    /**
     * Stands in for start and elapsed values that could not be worked out.
     */
    public static final String OUTPUT_UNAVAILABLE_PLACEHOLDER = "!!!";

    /**
     * Gets the format for showing precise time values
     * @return the format for displaying precise time values
     */
    public static final DateFormat getPrecisionTimeFormat()
    {
        // A new instance on each call, because SimpleDateFormat cannot be shared between threads;
        // hours use the 24-hour clock.
        return new SimpleDateFormat( "HH:mm:ss.SSS" );
    }

    @Override
	public final void eval( Scope aScope, PrintWriter anOut ) throws IOException
    {
        // When timing debug is off, neither the body nor the timer variables are evaluated.
        if( Debug.timing.enabled() == false ) { return; }

        // set it now to be as exact as possible
        long now = System.currentTimeMillis();

        String timername = getAttributeValue( ATTR_TIMER_NAME, aScope, DEFAULT_TIMER_NAME );

        // the evaluated tag body is the output format
        MessageFormat format = null;
        if( getChildren().length != 0 )
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            evalChildren( aScope, pw );
            pw.flush();
            String outputattr = sw.toString();

            // Braces in the body are read as MessageFormat placeholders, so literal braces need
            // quoting.
            format = new MessageFormat( outputattr );
        }

        String output = this.doTimerAction( aScope, now, timername, format );

        // every action gets added to the summary so you have a tally
        String summaryvarname;
        if( output != null )
        {
            summaryvarname = timername + TIMER_SUMMARY_VARIABLE_NAME_SUFFIX;

            try
            {
                Object summaryvar = aScope.getGlobalVariable( summaryvarname );

                StringBuffer summarybuffer;
                if( summaryvar == null )
                {
                    // A StringBuffer is used so the stored summary can be appended to in place on
                    // later actions.
                    summarybuffer = new StringBuffer( output );
                }
                else
                {
                    // it must be a String Buffer because only a timer can create this
                    summarybuffer = ( StringBuffer )summaryvar;
                    summarybuffer.append( output );
                }
                summarybuffer.append( "\n" );

                String include_summary_name = getAttributeValue( ATTR_SUMMARY_TIMER_NAME, aScope, null );
                if( include_summary_name != null )
                {
                    Object include_summary = aScope.getGlobalVariable( include_summary_name + TIMER_SUMMARY_VARIABLE_NAME_SUFFIX );
                    if( include_summary != null )
                    {
                        // Appends another timer's summary as it stands at this moment; later
                        // changes to that summary are not included.
                        summarybuffer.append( include_summary );
                    }
                }

                summaryvar = summarybuffer;
                aScope.setGlobalVariable( summaryvarname, summaryvar );
            }
            catch( ClassCastException cce )
            {
                // Reached when a non-timer value was stored under the summary name, which is then
                // left unchanged.
                Debug.timing.println( "Summary variable ", summaryvarname, " must be a String." );
            }
        }
    }

    /**
     * Subclasses implement this to define the timer action implied by their
     * tag names.
     * @param aScope The Scope recording the variables for timer action
     * @param anActionTime The milliseconds class value of when the action started
     * @param aTimerName The name of the timer to store variables in the scope
     * @param aFormat The format message for output based on this state
     * @return Output for the timer or null if you handled it
     */
    protected abstract String doTimerAction( Scope aScope, long anActionTime, String aTimerName, MessageFormat aFormat );
}
