/*
 * Clears the general cache each time the view is generated, except on the first run and on the
 * first run after daemons are stopped. A static state, changed only under the class lock, decides
 * each run: the first call registers an event-bus listener, and that listener marks the next run
 * to be skipped.
 */
package tsi.sdk.view.daemon;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.event.DaemonsStoppedEvent;

import java.io.IOException;
import java.util.EnumSet;

import core.traction.Engine;

/** Clears the default cache type that's mapped to by {@link CacheType#GENERAL}. */
public final class ClearGeneralCache extends TractionView {
	private static enum State {
		INIT, NORMAL, SKIP_NEXT
	}
	
	private static final void setUpEventListener() {
		Engine.events.register(new Object() {
			@Subscribe public final void onDaemonsStopedEvent(final DaemonsStoppedEvent event) {
				ClearGeneralCache.skipNextRun();
			}
		});
	}
	
	/**
	 * Returns true only in NORMAL; INIT and SKIP_NEXT both move to NORMAL and return false, so
	 * exactly one run is skipped.
	 */
	private static final synchronized boolean checkState() {
		switch (state) {
			case INIT: {
				setUpEventListener();
				state = State.NORMAL;
				return false;
			}
			
			case NORMAL:
				return true;
				
			case SKIP_NEXT: {
				state = State.NORMAL;
				return false;
			}
			
			default:
				throw new IllegalStateException();
		}
	}
	
	private static final synchronized void skipNextRun() {
		state = State.SKIP_NEXT;
	}
	
	/**
	 * Static, so one state is shared by every instance of this view.
	 */
	private static State state = State.INIT;
	
	public ClearGeneralCache(final ViewAssembly assembly) {
		super(assembly);
	}
	
	@Override public final void generate() throws IOException {
		
		/* Skip the very first run, and the first run after the daemons have been stopped. */
		if (!checkState()) {
			return;
		}
		
		try {
			context.getServer().clearCaches(context, EnumSet.of(CacheType.GENERAL));
		} catch (final AuthenticationException e) {
			Debug.logWarning(Debug.daemon, e, "Failed to clear selected cache types");
		}
	}

	@Override public final int getVolumeIndex() {
		return 0;
	}
}
