/*
 * Orders rotated log files by the date value and serial number that LogManager reads from each
 * file name, given the log's base name and extension. The date value decides first. Files with
 * equal date values are then ordered by serial number.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.util.AscendingDescendingComparator;

import java.io.File;

class SortByEncodedDateAndIndex extends AscendingDescendingComparator<File> {
	
	private final String name, ext;
	
	public SortByEncodedDateAndIndex(boolean ascending, String logBaseName, String logExtension) {
		super(ascending);
		
		this.name = logBaseName;
		this.ext = logExtension;
	}
	
	@Override
	public int compare(File f1, File f2) {
		int yy1 = LogManager.getYYYYMMDDFromName(f1, name, ext);
		int yy2 = LogManager.getYYYYMMDDFromName(f2, name, ext);
		
        // Equal date values, including two Integer.MIN_VALUE values, fall through to the
        // serial-number comparison.
        if (yy1 == yy2) {
        	int index1 = LogManager.getSerialNumberFromName(f1, name, ext);
        	int index2 = LogManager.getSerialNumberFromName(f2, name, ext);
            return compareInts(index1, index2);
        } else {
            return compareYears(yy1, yy2);
        }
	}

	private final int compareYears(int yy1, int yy2) {
		// A file whose date value is Integer.MIN_VALUE is placed first by a fixed -1 or 1, not
		// through compareInts.
		if(yy1 == Integer.MIN_VALUE) {
			return(-1);
		}else if(yy2 == Integer.MIN_VALUE) {
			return(1);
		}else {
			return(compareInts(yy1, yy2));
		}
	}
}
