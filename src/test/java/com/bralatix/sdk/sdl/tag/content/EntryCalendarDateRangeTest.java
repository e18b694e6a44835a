package com.bralatix.sdk.sdl.tag.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateUtil;

import tsi.util.ThreadLocalData_;

/** The variables a calendar date range sets for templates. */
class EntryCalendarDateRangeTest {

    /** The start and end date variables hold the range's start and its end. */
    @Test
    void startAndEndDates() {
        ThreadLocalData_.initLocalDataType();
        Map<String, Object> variables = new HashMap<>();
        Scope scope = (Scope) Proxy.newProxyInstance(Scope.class.getClassLoader(), new Class<?>[] {Scope.class},
                (proxy, method, args) -> "setVariable".equals(method.getName()) ? variables.put((String) args[0], args[1]) : null);
        UTCCalendarDateRange range = DateUtil.createDefaultCalendarDateRange(new Date(1_000_000L), new Date(5_000_000L), false, false);
        EntryCalendarDateRange.setCurrentUTCCalendarDateRange(scope, range);
        assertEquals(range.getStart(), variables.get("entry.calendar.daterange.startdate"));
        assertEquals(range.getEnd(), variables.get("entry.calendar.daterange.enddate"));
    }
}
