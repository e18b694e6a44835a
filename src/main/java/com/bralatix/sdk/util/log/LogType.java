/*
 * Describes a kind of log: its name, an enable switch, options built from properties, and file
 * rotation.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.props.GetProperty;

import java.io.File;
import java.util.Date;

public interface LogType {
    String getName();
    void setEnabled(boolean ena);
    LogOptions createOptions(GetProperty props);
    
    // -- defaults
    
    default File rotate(File f, Date dt) {
        // Renames the file to a dated, indexed archive name, returning null if the move fails.
        return LogManager.archive(f, dt);
    }
}
