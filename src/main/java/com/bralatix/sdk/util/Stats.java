/*
 * Keeps process-wide usage statistics as named counters held in static fields, and renders them,
 * together with JVM memory, cache and permissions-cache figures, as a plain-text or HTML table.
 * Callers bracket an operation with enter() and exit(cookie), use a Timer from getTimer(), or call
 * incrementCounter() when no duration is needed. Each counter tracks in-flight work, period
 * figures that reset() clears, and totals kept since class load. register() places counters into
 * CounterGroups and records each new group in a static list whose order drives the report.
 * renderText() and renderHtml() both go through render_table, which walks every listed group,
 * builds snapshot FixedCounter rows for memory and cache values, and hands all rows to
 * TablePrinter.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.cache.CacheDetails;
import com.bralatix.sdk.util.cache.PermissionsCacheStats;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class Stats {

	/**
	 * Set once during class initialization and never changed afterwards; the report uses it for
	 * the start time and the uptime.
	 */
	public static long	start;
	/**
	 * Moved forward by reset(), so curtime - last in the report is the length of the current
	 * interval, the same span the period counters cover.
	 */
	public static long	last;

	static {
        // Any runtime failure is reported through Debug and then rethrown, so class initialization
        // still fails rather than leaving the timestamps unset.
        try {
		    start = System.currentTimeMillis();
    		last = System.currentTimeMillis();
        } catch (RuntimeException e) { Debug.reportStaticInitializerError(e); throw e; }
	}

    /**
     * A Counter represents a particular operation or view that is tracked for usage.
     * <p>
     * Counters should be low-cost enough to be used even when no logging is being done.
     * They are used, as the name implies, to count the occurrence of certain operations, and to
     * measure the performance characteristics of these operations  (as implemented, they keep 
     * track of the number of completed items and the time required for their completion).
     * <p>
     * Counters can be entered and exited manually, or simply incremented (which avoids the overhead
     * of the enter() call, including System.currentTimeMillis()).
     */
    public interface Counter {

    	/**
    	 * The name is also the counter's identity: AbstractCounter bases equals and hashCode on
    	 * it, so CounterGroup membership is deduplicated by name.
    	 */
    	public abstract String getName();
    	public abstract String getDescription();
    	
        /**
         * This method must be called before any processing starts.
         * <p>
         * @return the timestamp (in milliseconds) associated with the start of this operation
         */
        public abstract long enter();

        /**
         * This method must be called after the operation identified by the cookie completes (either successfully or not).
         * <p>
         * @param cookie the cookie value returned by the earlier call to enter(), or -1 if no time should be recorded
         * @return the duration associated with the operation identified by the cookie
         */
        public abstract long exit(long cookie);

        /**
         * This method may be called to complete an operation in cases when the cookie is otherwise unused.
         * The duration of the operation is known to be negligible, either based on heuristics, or having observed it.
         */
        public abstract void incrementCounter();

        /**
         * This method gets the number of operations completed in the current period.
         */
        public abstract long getComplete();

        /**
         * This method gets the number of current in-flight activities.
         */
        public abstract long getProgress();

        /**
         * This method gets the duration spent on operations in the current period.
         */
        public abstract long getTime();

        /**
         * This method gets the total complete operations.
         */
        public abstract long getTotalComplete();

        /**
         * This method gets the total duration spent on operations.
         */
        public abstract long getTotalTime();

        /**
         * This method resets the period complete - and associated time spent.
         */
        public abstract void reset();
        
        /**
         * Get a Timer to use
         * @return a duration Timer
         */
        public Timer getTimer();

	}
	
    /**
     * AbstractCounter implements some of the common services of Counters and should be used as a basis for all
     * concrete Counter implementations.
     */
	private static abstract class AbstractCounter implements Counter {
	    
	    private final String name;
	    private final String desc;
	    
	    /**
	     * Number of operations entered but not yet exited; enter() raises it and exit() lowers it.
	     */
	    protected final AtomicLong progress = new AtomicLong(0);
	    /**
	     * Period completion count and period milliseconds; reset() sets both back to zero.
	     */
	    protected final AtomicLong complete = new AtomicLong(0);
	    protected final AtomicLong time = new AtomicLong(0);
	    /**
	     * Running totals since class load; nothing in this class clears them.
	     */
	    protected final AtomicLong totalcomplete = new AtomicLong(0);
	    protected final AtomicLong totaltime = new AtomicLong(0);
	    
	    protected AbstractCounter(final String name, final String desc){
	        this.name = name;
	        this.desc = desc;
	    }

        /**
         * INTERFACE
         */
        @Override
        public final String getName() {
        	return name;
        }
        
        /**
         * INTERFACE
         */
        @Override
        public final String getDescription() {
            return desc;
        }
        
        @Override
        public final int hashCode(){
            return getName().hashCode();
        }
        
        @Override
        public final boolean equals(Object other){
            // Equality holds across any Counter implementation, so a SimpleCounter and a
            // FixedCounter with the same name are equal, and CounterGroup.register treats the
            // second as already present.
            if( other instanceof Counter ){
                return ((Counter)other).getName().equals(this.getName());
            }
            return false;
        }
        
        /**
         * INTERFACE
         */
		@Override
		public final long enter() {
		    // Progress is raised before the clock is read, and the returned millisecond timestamp
		    // is the cookie that exit() expects back.
		    progress.incrementAndGet();
		    return System.currentTimeMillis();
		}
		
        /**
         * INTERFACE
         */
		@Override
		public final long exit(final long start){
            // The parameter named start shadows the static Stats.start, so here it is the caller's
            // cookie. Progress and completion are updated before the -1 check, so exit(-1) still
            // counts the operation but adds no time and returns 0.
            progress.decrementAndGet();
            incrementCounter();
            if( start == -1 ) return 0L;
		    // Example: cookie 1000 and a current time of 1250 give a duration of 250, which is
		    // added to both the period time and the total time.
		    long duration = System.currentTimeMillis() - start;
		    time.addAndGet(duration);
		    totaltime.addAndGet(duration);
		    return duration;
		}
		
        /**
         * INTERFACE
         */
		@Override
		public final void incrementCounter() {
		    // exit() also calls this, so each finished operation is counted exactly once whichever
		    // path it takes; progress is not touched here.
		    complete.incrementAndGet();
            totalcomplete.incrementAndGet();
		}
		
        /**
         * INTERFACE
         */
		@Override
		public final void reset() {
		    // Only the period values are cleared; progress and the totals are kept, so the Total*
		    // columns keep growing across intervals.
		    complete.set(0L);
		    time.set(0L);
		}
		
        /**
         * INTERFACE
         */
		@Override
		public final Timer getTimer() {
			// Each call returns a new timer bound to this counter, so operations that overlap need
			// separate Timer instances.
			return new CounterTimer(this);
		}
		
	}
	
    /**
     * SimpleCounter is a simple counter without any additional, fancy functionality.
     */
	private static final class SimpleCounter extends AbstractCounter implements Counter {
        public SimpleCounter(final String name, final String desc){
            super(name, desc);
        }
		/**
		 * INTERFACE
		 */
		@Override
		public final long getComplete() {
			// Each getter reads its atomic on its own, so one rendered row may combine values
			// taken at slightly different moments while other threads update the counter.
			return complete.get();
		}
    	/**
    	 * INTERFACE
    	 */
		@Override
		public final long getProgress() {
			return progress.get();
		}
		/**
		 * INTERFACE
		 */
		@Override
		public final long getTime() {
			return time.get();
		}
        /**
         * INTERFACE
         */
		@Override
		public final long getTotalComplete() {
			return totalcomplete.get();
		}
		/**
		 * INTERFACE
		 */
		@Override
		public final long getTotalTime() {
			return totaltime.get();
		}
	}
	
	/**
	 * Reports one value captured at construction as its current, complete and total figures, with
	 * zero times, so snapshot numbers fit the counter row layout. render_table creates new ones on
	 * each render and never registers them, and the getters ignore the inherited atomics.
	 */
	private static final class FixedCounter extends AbstractCounter implements Counter {
	    private final long count;
	    public FixedCounter(final String name, final String desc, final long count){
	        super(name, desc);
	        this.count = count;
	    }
    	/**
    	 * INTERFACE
    	 */
		@Override
		public final long getComplete() {
			return count;
		}
    	/**
    	 * INTERFACE
    	 */
		@Override
		public final long getProgress() {
			return count;
		}
		/**
		 * INTERFACE
		 */
		@Override
		public final long getTime() {
			return 0L;
		}
        /**
         * INTERFACE
         */
		@Override
		public final long getTotalComplete() {
			return count;
		}
		/**
		 * INTERFACE
		 */
		@Override
		public final long getTotalTime() {
			return 0L;
		}
	}
    
	/**
	 * Counter Time implementation
	 */
	private static final class CounterTimer extends Timer {

	    private final Counter counter;
	    /**
	     * A value of -1 means not running, and it is the same value exit() treats as recording no
	     * time. The field is volatile so that a stop on another thread sees the value stored by
	     * start.
	     */
	    private volatile long counterEnterMs;
	    
	    public CounterTimer(final Counter counter){
	        this.counter = counter;
	        this.counterEnterMs = -1L;
	    }

        /**
         * INTERFACE
         */
        @Override
        protected final boolean isRunning() {
            // Running only while a cookie from enter() is held; both stop paths put the sentinel
            // back.
            if( counterEnterMs == -1L ) return false;
            return true;
        }

        /**
         * INTERFACE
         */
        @Override
        protected final void startImpl() {
            // Stores the cookie returned by enter(), which also raises the counter's in-flight
            // count.
            counterEnterMs = counter.enter();
        }

        /**
         * INTERFACE
         */
        @Override
        protected final void stopImpl() {
            // exit() runs before the sentinel is restored so that the stored cookie is the one
            // used; after this, isRunning() reports false.
            counter.exit(counterEnterMs);
            counterEnterMs = -1L;
        }

        /**
         * INTERFACE
         */
        @Override
        protected final Duration stopAndGetDurationImpl() {
            // If the timer was not running, the cookie is -1, so exit() counts the operation,
            // returns 0, and this yields Duration.ZERO.
            final var durationMs = counter.exit(counterEnterMs);
            counterEnterMs = -1L;
            return Duration.ofMillis(durationMs);
        }
	    
	}

    /**
     * CounterGroup is available for grouping counters together in logical groups for reporting purposes.
     * <p>
     * While counters instances are maintained at class-level (to allow for easier access), groups are
     * maintained as the objects that you interface with to render the data in the report.  Note that a
     * specific counter may occur in more than one CounterGroup.
     */
    public static class CounterGroup {
        
        /**
         * May be null, as for the general group; hashCode and equals handle null, and render_table
         * prints no header for such a group.
         */
        protected final String name;
        /**
         * List order is registration order, which is also the order in which the group's rows are
         * rendered.
         */
        protected final ArrayList<Counter> counters = new ArrayList<Counter>();
    
        public CounterGroup(final String name){
            this.name = name;
        }

        public String getName() {
            return name;
        }
    
        public ArrayList<Counter> getCounters() {
            // Callers get a copy, so changing the returned list does not change the group's
            // membership.
            return new ArrayList<Counter>(counters);
        }
    
        public synchronized void register(final Counter counter){
            // contains() uses the counters' name-based equals, so registering a counter with an
            // existing name again does nothing.
            if( !counters.contains(counter) ){
                counters.add(counter);
            }
        }
    
        /**
         * Resets the period values of each member; a counter that belongs to several groups is
         * simply zeroed more than once.
         */
        public synchronized void reset() {
            counters.size();
            for( Counter counter : counters ){
                counter.reset();
            }
        }
        
        @Override
        public int hashCode(){
            // Consistent with equals: groups with equal names, including two null names, get the
            // same hash.
            return getName()==null?0:getName().hashCode();
        }
        
        @Override
        public boolean equals(final Object other){
            try {
                // A null argument or one that is not a CounterGroup makes the cast or the call
                // throw, and the catch turns that into false.
                return getName()==null?((CounterGroup)other).getName()==null:getName().equals(((CounterGroup)other).getName());
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Because its name is null, this group's rows get no blank line or label and follow straight
     * after the previous group's rows.
     */
    public static final CounterGroup	general						= new CounterGroup(null);

    public static final CounterGroup	operations					= new CounterGroup("Specific Operations");
    public static final CounterGroup	views						= new CounterGroup("Specific Views");
    public static final CounterGroup	searches					= new CounterGroup("Search Details");

    public static final CounterGroup	SDK							= new CounterGroup("SDK");

    public static final CounterGroup	memory						= new CounterGroup("Memory Cleanup");

    public static final CounterGroup	queues						= new CounterGroup("Persistent Queue Manager");

    public static final CounterGroup	allSearch					= new CounterGroup("All Search");

    public static final CounterGroup	jdbc						= new CounterGroup("JDBC");

    /**
     * Descriptions are not shown in the report; only the name appears in the Operation column.
     */
    public static final Counter			search						= new SimpleCounter("Search", "");
    public static final Counter			view							= new SimpleCounter("View", "");
    public static final Counter			classicView						= new SimpleCounter("ClassicView", "");
    public static final Counter			files						= new SimpleCounter("Files", "");
    public static final Counter			append						= new SimpleCounter("Append", "");
    public static final Counter			profilePictures						= new SimpleCounter("ProfilePictures", "");
    public static final Counter			post						= new SimpleCounter("Post", "");
    public static final Counter			erase						= new SimpleCounter("Erase", "");
    public static final Counter			edit							= new SimpleCounter("Edit", "");
    public static final Counter			move							= new SimpleCounter("Move", "");
    public static final Counter			reclassify_single			= new SimpleCounter("ReclassifySingle", "");
    public static final Counter			reclassify_multiple			= new SimpleCounter("ReclassifyMultiple", "");
    public static final Counter         email_read                  = new SimpleCounter("EmailRead", "");
    public static final Counter         email_reply                 = new SimpleCounter("EmailReply", "");
    public static final Counter         email_sent                  = new SimpleCounter("EmailSent", "");
    public static final Counter         lock                        = new SimpleCounter("Lock", "");
    public static final Counter         unlock                      = new SimpleCounter("Unlock", "");
    public static final Counter         publish                     = new SimpleCounter("Publish", "");
    public static final Counter         unpublish                   = new SimpleCounter("Unpublish", "");
    public static final Counter			hide							= new SimpleCounter("Hide", "");
    public static final Counter			show							= new SimpleCounter("Show", "");
    public static final Counter			projectCreate				= new SimpleCounter("ProjectCreate", "");
    public static final Counter			userCreate					= new SimpleCounter("UserCreate", "");
    public static final Counter			labelNamesManage			= new SimpleCounter("ManageLabelNames", "");
    public static final Counter			projectDelete				= new SimpleCounter("ProjectDelete", "");
    public static final Counter			pdf							= new SimpleCounter("PDF", "");
    public static final Counter			digest_sent					= new SimpleCounter("DigestSent", "");
    public static final Counter			visibility					= new SimpleCounter("Visibility", "");
    public static final Counter			usersetup					= new SimpleCounter("UserSetup", "");
    public static final Counter 		projectsetup                = new SimpleCounter("ProjectSetup", "");
    public static final Counter			serversetup					= new SimpleCounter("ServerSetup", "");
    public static final Counter			SDL							= new SimpleCounter("SDL", "");

    public static final Counter			getFile	                 	= new SimpleCounter("getFile", "");
    public static final Counter         getEntry                    = new SimpleCounter("getEntry", "");
    public static final Counter         getAttachment               = new SimpleCounter("getAttachment", "");
    public static final Counter         getExactEntry               = new SimpleCounter("getExactEntry", "");
    public static final Counter         getEntries                  = new SimpleCounter("getEntries", "");
    public static final Counter         getAttachments              = new SimpleCounter("getAttachments", "");
    public static final Counter         getHistory                  = new SimpleCounter("getHistory", "");

    public static final Counter         getLabeledEntries           = new SimpleCounter("getLabeledEntries", "");
    public static final Counter         getLabelChangedEntries      = new SimpleCounter("getLabelChangedEntries", "");
    public static final Counter         getLabelUsage               = new SimpleCounter("getLabelUsage", "");
    public static final Counter         getLabelActivity            = new SimpleCounter("getLabelActivity", "");
    public static final Counter         getJournalProperties        = new SimpleCounter("getJournalProperties", "");
    public static final Counter         getProjects                 = new SimpleCounter("getProjects", "");
    public static final Counter         getUsers                    = new SimpleCounter("getUsers", "");

    public static final Counter         getEntriesWithSections      = new SimpleCounter("getEntriesWithSections", "");
    public static final Counter         getUpdated                  = new SimpleCounter("getUpdated", "");
    public static final Counter         getActiveThreads            = new SimpleCounter("getActiveThreads", "");
    public static final Counter         getAddedPages               = new SimpleCounter("getAddedPages", "");
    public static final Counter         getRenamedPages             = new SimpleCounter("getRenamedPages", "");
    public static final Counter         getOrphanedPages            = new SimpleCounter("getOrphanedPages", "");
    public static final Counter         getStatusChanged            = new SimpleCounter("getStatusChanged", "");


    public static final Counter         getThreadEntries            = new SimpleCounter("getThreadEntries", "");
    public static final Counter         getFilteredEntries          = new SimpleCounter("getFilteredEntries", "");
    public static final Counter         getIcon                     = new SimpleCounter("getIcon", "Retrieving an Icon instance for an image");
    public static final Counter         getWorklist                 = new SimpleCounter("getWorklist", "retrieving the results for a user worklist (not just the dynamic EntrySet)");
    public static final Counter         getListOrder                = new SimpleCounter("getListOrder", "retrieving the authoritative ordering for a list");

    public static final Counter         xfPlainText                 = new SimpleCounter("xfPlainText", "");
    public static final Counter         xfMail                      = new SimpleCounter("mailXf", "");

    public static final Counter			flush_journal						= new SimpleCounter("FlushJournal", "");
    public static final Counter			flush_server						= new SimpleCounter("FlushServer", "");

    public static final Counter			forceGC                 = new SimpleCounter("ForceGC", "");

    public static final Counter         queueSave                   = new SimpleCounter("queueSave", "");
    public static final Counter         queueLoad                   = new SimpleCounter("queueLoad", "");
    public static final Counter         queueRemove                 = new SimpleCounter("queueRemove", "");

    public static final Counter         searchProjects              = new SimpleCounter("searchProjects", "");
    public static final Counter         searchUsers                 = new SimpleCounter("searchUsers", "");
    public static final Counter         searchEmailAddresses        = new SimpleCounter("searchEmailAddresses", "");
    public static final Counter         searchExtEngine             = new SimpleCounter("searchExtEngine", "");
    public static final Counter         searchWhoami                = new SimpleCounter("searchWhoami", "");
    public static final Counter         searchSettings              = new SimpleCounter("searchSettings", "");

    public static final Counter         jdbcQuery                   = new SimpleCounter("jdbcQuery", "");
    public static final Counter         jdbcUpdate                  = new SimpleCounter("jdbcUpdate", "");
    public static final Counter         jdbcBatchUpdate             = new SimpleCounter("batchUpdate", "");

    public static final Counter         sendInvitation              = new SimpleCounter("Invitations", "");

    public static final Counter         r0                          = new SimpleCounter("0r", "");
    public static final Counter         r10                         = new SimpleCounter("10r", "");
    public static final Counter         r100                        = new SimpleCounter("100r", "");
    public static final Counter         r1000                       = new SimpleCounter("1000r", "");
    public static final Counter         r10000                      = new SimpleCounter("10000r", "");
    public static final Counter         r100000                     = new SimpleCounter("100000r", "");
    public static final Counter         r100000plus                 = new SimpleCounter("100000+r", "");


    /**
     * Declared before the static block below because static initializers run in textual order;
     * placed after it, groups would still be null when register() runs.
     */
    private static final ArrayList<CounterGroup> groups				= new ArrayList<CounterGroup>();

    // Registration order determines the order in which groups and counters are rendered.
    static {
        try {
            // A group's first register call adds it to groups, so operations renders first and
            // general, first registered further down, second. Group order: operations, general,
            // views, SDK, queues, allSearch, jdbc, searches, memory.
            register(operations, lock);
            register(operations, unlock);
            register(operations, publish);
            register(operations, unpublish);
            register(operations, hide);
            register(operations, show);
            register(operations, projectCreate);
            register(operations, userCreate);
            register(operations, projectDelete);
            register(operations, labelNamesManage);
            register(operations, sendInvitation);
            register(general, search);
            register(general, view);
            register(general, classicView);
            register(general, files);
            register(general, append);
            register(general, profilePictures);
            register(operations, post);
            register(operations, erase);
            register(operations, edit);
            register(operations, move);
            register(operations, reclassify_single);
            register(operations, reclassify_multiple);
            register(operations, email_read);
            register(operations, pdf);
            register(operations, email_reply);
            register(operations, email_sent);
            register(operations, digest_sent);
            register(views, visibility);
            register(views, usersetup);
            register(views, projectsetup);
            register(views, serversetup);
            register(views, SDL);
            register(SDK, getFile);
            register(SDK, getEntry);
            register(SDK, getAttachment);
            register(SDK, getExactEntry);
            register(SDK, getEntries);
            register(SDK, getAttachments);
            register(SDK, getHistory);
            register(SDK, getLabeledEntries);
            register(SDK, getLabelChangedEntries);
            register(SDK, getLabelUsage);
            register(SDK, getLabelActivity);
            register(SDK, getJournalProperties);
            register(SDK, getProjects);
            register(SDK, getUsers);
            register(SDK, getEntriesWithSections);
            register(SDK, getUpdated);
            register(SDK, getActiveThreads);
            register(SDK, getAddedPages);
            register(SDK, getRenamedPages);
            register(SDK, getOrphanedPages);
            register(SDK, getStatusChanged);
            register(SDK, getThreadEntries);
            register(SDK, getFilteredEntries);
            register(SDK, getIcon);
            register(SDK, getWorklist);
            register(SDK, getListOrder);
            register(SDK, xfPlainText);
            register(SDK, xfMail);
            register(queues, queueSave);
            register(queues, queueLoad);
            register(queues, queueRemove);
            register(allSearch, searchProjects);
            register(allSearch, searchUsers);
            register(allSearch, searchEmailAddresses);
            register(allSearch, searchExtEngine);
            register(allSearch, searchWhoami);
            register(allSearch, searchSettings);
            register(jdbc, jdbcQuery);
            register(jdbc, jdbcUpdate);
            register(jdbc, jdbcBatchUpdate);
            register(searches, r0);
            register(searches, r10);
            register(searches, r100);
            register(searches, r1000);
            register(searches, r10000);
            register(searches, r100000);
            register(searches, r100000plus);
            register(memory, flush_journal);
            register(memory, flush_server);
            register(memory, forceGC);
        } catch (RuntimeException e) { Debug.reportStaticInitializerError(e); throw e; }
    }

    /**
     * Register a counter in a group.  Note that the same counter may be registered in multiple groups.
     * 
     * @param group the counter group to register the counter into
     * @param counter the counter to register in the group
     * 
     */
    public static final void register(final CounterGroup group, final Counter counter) {
        // groups.contains uses CounterGroup's name-based equals; a different instance with the
        // same name as a listed group is not added, yet it still receives the counter, and
        // render_table never reads it.
        if( !groups.contains(group) ){
            groups.add(group);
        }
        group.register(counter);
    }

    /**
     * Clears the period values of every counter in every listed group and moves last forward,
     * starting a new interval; start, progress and the totals are unchanged.
     */
    public static final void reset() {
    	groups.size();
        for( CounterGroup group : groups ){
            group.reset();
        }
		last = System.currentTimeMillis();
	}

	/**
	 * Plain-text variant; the HTML attribute arguments are not needed in this mode.
	 */
	public static final String renderText() {
		return Stats.render(true, null, null, null);
	}

	/**
	 * The attribute strings are handed unchanged to TablePrinter.html for the table, row and cell
	 * tags.
	 */
	public static final String renderHtml(final String TABLEattrs, final String TRattrs, final String TDattrs) {
		return Stats.render(false, TABLEattrs, TRattrs, TDattrs);
	}

	private static final String render(final boolean text, final String TABLEattrs, final String TRattrs, final String TDattrs) {
		// The current time is read once and passed down, so the header lines and every row's Time
		// column share the same value.
		return StringWriteUtil.getPrintedString(out -> Stats.render_table(System.currentTimeMillis(), "\t", out, text, TABLEattrs, TRattrs, TDattrs));
	}

	public static final void main(final String[] args) {
		System.err.println(Stats.renderText());
	}
	
	/**
	 * Formats milliseconds as days, hours, minutes and seconds. Example: 90061000 gives seconds
	 * 90061, minutes 1501, hours 25 and days 1, and the steps below reduce them to "1days 1h 1m
	 * 1s".
	 */
	private static final String duration(final long time){
	    long seconds = time / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        final long days = hours / 24;
	    StringBuilder sb = new StringBuilder();
	    // Each larger unit that is printed is subtracted from every finer unit, leaving only the
	    // remainders; units equal to zero are left out.
	    if( days > 0 ){
	        sb.append(days).append("days ");
	        hours -= days * 24;
	        minutes -= days * 1440;
	        seconds -= days * 86400;
	    }
	    if( hours > 0 ){
	        sb.append(hours).append("h ");
	        minutes -= hours * 60;
	        seconds -= hours * 3600;
	    }
	    if( minutes > 0 ){
	        sb.append(minutes).append("m ");
	        seconds -= minutes * 60;
	    }
	    if( seconds > 0 ){
	        sb.append(seconds).append("s");
	    }
	    // Anything under 1000 ms, including zero, produces an empty string.
	    return sb.toString();
	}

	private static final void render_table(final long curtime, final String tab, final PrintWriter pw, final boolean text, final String TABLEattrs, final String TRattrs, final String TDattrs) {
		
		pw.println();
		pw.println("Server Started At: "+start+" = "+new Date(start));
		// In HTML mode each header line is followed by a <br> so that the lines stay separate when
		// shown in a browser.
		if( !text ) pw.println("<br>");
		pw.println("Current time is: "+curtime+" = "+new Date(curtime));
		if( !text ) pw.println("<br>");
		pw.println("Server up for: "+(curtime - start)+"ms = "+duration(curtime - start));
		if( !text ) pw.println("<br>");
		pw.println("Duration of current interval: "+(curtime - last)+"ms = "+duration(curtime - last));
		if( !text ) pw.println("<br>");
		// Reads the version from the ServerConfiguration singleton, so rendering needs a
		// configured server to be available.
		pw.println("Server Version: "+ServerConfiguration.getInstance().getServer().getVersionNumber()+" ("+ServerConfiguration.getInstance().getServer().getVersionId()+")");
		if( !text ) pw.println("<br>");
		pw.println();
		
		TablePrinter tp = new TablePrinter();
		// The label row adds the column headings and a row of dashes before any counter rows.
		Stats.render_label_row(tp);

        for( CounterGroup group : groups ){
            // Named groups are preceded by a blank row and a label row; the nameless general group
            // gets neither.
            if( group.getName() != null ){
                tp.addblank();
                tp.addlabel(group.getName());
            }
            final ArrayList<Counter> counters = group.getCounters();
            for( Counter cur : counters ){
                Stats.render_counter_row(tp, curtime, cur);
            }
        }
		tp.addblank();
		tp.addlabel("JVM Memory Status");
		// Free and total memory are read separately and used memory is derived from them; for
		// example, total 512 and free 200 give used 312.
		final long free = Runtime.getRuntime().freeMemory();
		final long total = Runtime.getRuntime().totalMemory();
		render_counter_row(tp, curtime, new FixedCounter("FreeMemoryJVM", "", free));
        render_counter_row(tp, curtime, new FixedCounter("UsedMemoryJVM", "", total - free));
        render_counter_row(tp, curtime, new FixedCounter("TotalMemoryJVM", "", total));

		tp.addblank();
		tp.addlabel("Cache Objects");
		// The same cachetypes array is walked for both sections, so the object counts and byte
		// sizes list the types in the same order.
		CacheDetails cache = ServerConfiguration.getInstance().getServer().getCacheDetails();
		String[] cachetypes = cache.getTypes();
		for( String cachetype : cachetypes ){
		    String type = cachetype;
		    String longtype = type;
		    long count = cache.getNumObjects(type);
		    // The short name is shown, while the full name is kept for the link in HTML mode.
		    type = Stats.getShortCacheType(type);
            render_counter_row(tp, curtime, new FixedCounter(Stats.addLinkToCacheType(type, longtype, text), "", count));
		}
        // Totals come from the cache details themselves and are not summed from the rows above.
        render_counter_row(tp, curtime, new FixedCounter("TOTAL", "", cache.getTotalObjects()));
        
        tp.addblank();
        tp.addlabel("Cache Size (estimated bytes)");
        for( String cachetype : cachetypes ){
            String type = cachetype;
            String longtype = type;
            long count = cache.getNumBytes(type);
            type = Stats.getShortCacheType(type);
            render_counter_row(tp, curtime, new FixedCounter(Stats.addLinkToCacheType(type, longtype, text), "", count));
        }
        render_counter_row(tp, curtime, new FixedCounter("TOTAL", "", cache.getTotalBytes()));

        PermissionsCacheStats permscache;
        // A configuration without permission-cache support throws UnsupportedOperationException;
        // it is logged and the section is left out, as it is when the call returns null.
        try {
            permscache = ServerConfiguration.getInstance().getServer().getPermissionsCacheStats();
        } catch (UnsupportedOperationException e) {
            permscache = null;
            Debug.logInfo(e, "Skipping perms cache stats (unsupported for this configuration).");
        }
        if( permscache != null ){
            tp.addblank();
            tp.addlabel("Permissions Cache");
            render_counter_row(tp, curtime, new FixedCounter("pcNumProjects", "", permscache.numProjects));
            render_counter_row(tp, curtime, new FixedCounter("pcNumUsersKnown", "", permscache.numUsersKnown));
            render_counter_row(tp, curtime, new FixedCounter("pcNumPrincipals", "", permscache.numPrincipals));
            render_counter_row(tp, curtime, new FixedCounter("pcNumToL1fromL2", "", permscache.toL1fromL2));
            render_counter_row(tp, curtime, new FixedCounter("pcNumToL2", "", permscache.toL2));
            render_counter_row(tp, curtime, new FixedCounter("pcNumFromL1toL2", "", permscache.fromL1toL2));
            render_counter_row(tp, curtime, new FixedCounter("pcNumDroppedL2", "", permscache.droppedL2));
            render_counter_row(tp, curtime, new FixedCounter("pcNumFetchL1", "", permscache.fetchL1));
            render_counter_row(tp, curtime, new FixedCounter("pcNumFetchL2", "", permscache.fetchL2));
            render_counter_row(tp, curtime, new FixedCounter("pcNumExpireUser", "", permscache.expireuser));
            render_counter_row(tp, curtime, new FixedCounter("pcNumExpireProj", "", permscache.expireproj));
            render_counter_row(tp, curtime, new FixedCounter("pcNumExpireAll", "", permscache.expireall));
            render_counter_row(tp, curtime, new FixedCounter("pcTotalByteSize", "", permscache.totalByteSize));
        }
		// Only the output format changes here; the collected rows are the same in both modes.
		if( text ) tp.text(pw);
		else tp.html(pw, TABLEattrs, TRattrs, TDattrs);
		
		// Footnote for the columns marked with an asterisk in the label row.
		pw.println("          * since server startup");

	}
	
	public static final String getShortCacheType(final String type) {
	    // Keeps the text after the last dot: "a.b.CacheType" becomes "CacheType", a name with no
	    // dot is returned unchanged, and a trailing dot gives an empty string.
	    int dot = type.lastIndexOf('.');
        if( dot != -1 ) return type.substring(dot+1);
	    return type;
    }

    private static final String addLinkToCacheType(final String cachetype, final String longtype, final boolean text) {
        if( text ) return cachetype;
        // In HTML mode the anchor's script call carries the full type name, while the visible text
        // is the short name; in text mode the short name is returned as is.
        return "<a href=\"javascript:openDialog('cachedetails','principaldetails_window','','&cachetype="+longtype+"',0)\">"+cachetype+"</a>";
    }

    private static final void render_label_row(final TablePrinter tp){

		// Column order matches render_counter_row: time, name, in-flight, period complete, period
		// time, total complete, total time.
		tp.addrow("Time", "Operation", "Current", "Complete", "Time*", "Total*", "Time*");
		tp.addrow("----", "---------", "-------", "--------", "----", "------", "-----");

	}

	private static final void render_counter_row(final TablePrinter tp, final long curtime, final Counter counter) {
		// Every value goes through String.valueOf, so FixedCounter snapshot rows and live counters
		// use the same layout.
		tp.addrow(String.valueOf(curtime), counter.getName(), String.valueOf(counter.getProgress()), String.valueOf(counter.getComplete()), String.valueOf(counter.getTime()), String.valueOf(counter.getTotalComplete()), String.valueOf(counter.getTotalTime()));
	}

}
