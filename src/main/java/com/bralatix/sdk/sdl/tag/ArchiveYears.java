/*
 * Feeds a foreach loop with the year list that ArchiveCalendar stored in the scope and exposes
 * each year under VAR_CURRENT_YEAR by default, where ArchiveMonths reads it. If no list is
 * present, a missing-object warning is logged and null is returned.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.ArrayList;
import java.util.List;

public class ArchiveYears extends SimpleAbstractForeach<String> {

    public static final String VAR_CURRENT_YEAR = "archiveyear.current"; 

    public ArchiveYears(Configuration config) {
        super(config);
    }
    
    @Override
    public final List<String> getSource(Scope scope) {
        ArrayList arcYears = scope.getVariable(ArchiveCalendar.VAR_CURRENT_ARCHIVE_YEAR_LIST, ArrayList.class);
        if (arcYears == null) {
            logMissingObjectWarning(scope,
                    new MissingObjectException("ArchiveCalendar year list"));
        } else {
            return arcYears;
        }
        return null;
    }

    protected String getDefaultSetAttribute(Scope scope) {
        return VAR_CURRENT_YEAR;
    }
    
}
