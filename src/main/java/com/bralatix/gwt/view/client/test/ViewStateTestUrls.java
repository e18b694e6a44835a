package com.bralatix.gwt.view.client.test;

/**
 * Container to hold the various URL variations under test in 
 * {@link ViewStateTester}.
 */
public final class ViewStateTestUrls {
    /**
     * Each entry is a history token fragment; the entry at index i is paired with EXPECT_HASH[i]
     * and EXPECT_PARAMS[i], so all three arrays must be edited together and kept in the same
     * order.
     */
    public static final String[] HASH = {
         "/test&control=ViewState&p1=v1&p2=v2",
         "/test&control=ViewState&p%26q1=v1&p2=v%262",
         "/test&control=ViewState&p+1=v+1&p2=v2",
         "/test&control=ViewState&p%2b1=v%2b1&p2=v2",
         "/test&control=ViewState&p1=v&1&p2=v2&&",
         "/test&control=ViewState&p1=v1 v3&p2=v2",
         "/test&control=ViewState&p1=v1%20v3&p2=v2",
         // Verify doubly-encoded amp doesn't turn into amp
         "/test&control=ViewState&p%26q1=v1&p2=v%25262",
         "/test&control=ViewState&p%26q1=v1&p2=v%25262"
    };
    /**
     * Normalised token expected for each HASH entry; only the literal space becomes %20, and every
     * other escape, including %26 and %2526, stays as written.
     */
    public static final String[] EXPECT_HASH = {
        "/test&control=ViewState&p1=v1&p2=v2",
        "/test&control=ViewState&p%26q1=v1&p2=v%262",
        "/test&control=ViewState&p+1=v+1&p2=v2",
        "/test&control=ViewState&p%2b1=v%2b1&p2=v2",
        "/test&control=ViewState&p1=v&1&p2=v2&&",
        "/test&control=ViewState&p1=v1%20v3&p2=v2",
        "/test&control=ViewState&p1=v1%20v3&p2=v2",
        // Verify doubly-encoded amp doesn't turn into amp
        "/test&control=ViewState&p%26q1=v1&p2=v%25262",
        "/test&control=ViewState&p%26q1=v1&p2=v%25262"
   };
   /**
    * Expected decoded key/value pairs per HASH entry; this array has eight entries while HASH has
    * nine, so a check that indexes by position has nothing to compare for the last HASH entry.
    */
   public static final String[][][] EXPECT_PARAMS = {
       {
           {"p1", "v1"},
           {"p2", "v2"}
       },
       {
           {"p&q1", "v1"},
           {"p2", "v&2"}
       },
       {
           {"p+1", "v+1"},
           {"p2", "v2"}
       },
       {
           {"p+1", "v+1"},
           {"p2", "v2"}
       },
       {
           {"p1", "v"},
           {"p2", "v2"},
           {"1", ""}
       },
       {
           {"p1", "v1 v3"},
           {"p2", "v2"}
       },
       {
           {"p1", "v1 v3"},
           {"p2", "v2"}
       },
       {
           {"p&q1", "v1"},
           {"p2", "v%262"}
       }
       // TODO: Add tests for escaped characters:  %27 (') %2A (*) %40 (@) %24 ($), &2C (,)
       // TODO: Add tests for internal ".".
   };
}
