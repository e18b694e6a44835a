/*
 * Holds a count of some unit and converts it to whole minutes by truncation: a count of 1.5 of a
 * 60-minute unit gives 90.
 */
package com.bralatix.gwt.traction.client.controls;

public class DurationComponent {
    
    private double count;
    private DurationUnit unit;
    
    public DurationComponent (double count, DurationUnit unit) {
        this.count = count;
        this.unit = unit;
    }
    
    public int getValueInMinutes () {
        return (int)(count * unit.getUnitValueInMinutes());
    }

}
