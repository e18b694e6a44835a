/*
 * Times the evaluation of a tag's children with a meter chosen by the subclass, or runs them
 * untimed when the subclass gives no meter.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.meter.Meter;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Abstract class for tags that perform a timing.
 */
public abstract class MeterTimerTag extends Tag {
	protected MeterTimerTag(Configuration config) {
		super(config);
	}


	/**
	 * The timer is stopped in finally so a child that throws still ends the timing; eval is final,
	 * so subclasses only choose the meter.
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		
		Meter meter = getMeter(scope);
		if (meter == null) {
			// no meter: evaluate children without timing
			evalChildren(scope, out);
		} else {
			Timer timer = meter.getTimer();
			timer.start();
			try {
				evalChildren(scope, out);
			} finally {
				timer.stop();
			}
		}
	}
	
	protected abstract Meter getMeter(Scope scope);

}
