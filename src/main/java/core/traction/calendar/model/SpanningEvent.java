/*
 * Wraps a calendar event with where it sits in a row of columns: a start offset, a column count,
 * flags for continuing past either edge, and a row assigned later through setRow. getClassName
 * turns that placement into class tokens, while equality ignores the row and both flags.
 */
package core.traction.calendar.model;

import java.util.Objects;

public class SpanningEvent<E extends CalendarEvent> {
    
    private E event;
    private int offset;
    private int columns;
    private boolean isExtendedBackward;
    private boolean isExtendedForward;
    /**
     * Not set by the constructor, so it stays 0 until setRow is called.
     */
    private int row;
    
    public SpanningEvent(E event, int offset, int columns, boolean isExtendedBackward, boolean isExtendedForward) {
        this.event = event;
        this.offset = offset;
        this.columns = columns;
        this.isExtendedBackward = isExtendedBackward;
        this.isExtendedForward = isExtendedForward;
    }

    public E getEvent() {
        return event;
    }

    public int getOffset() {
        return offset;
    }

    public int getColumns() {
        return columns;
    }
    
    public int getRow() {
        return row;
    }
    
    public void setRow(int row) {
        this.row = row;
    }

    public boolean isExtendedBackward() {
        return isExtendedBackward;
    }

    public boolean isExtendedForward() {
        return isExtendedForward;
    }
    
    public String getClassName() {
        // For offset 2, columns 3 and both flags set, this yields "calitem-span calitem-off-2
        // calitem-len-3 calitem-cont-prev calitem-cont-next".
        String ret = "calitem-span calitem-off-" + offset + " calitem-len-" + columns;
        
        if(isExtendedBackward) {
            ret += " calitem-cont-prev";
        }
        
        if(isExtendedForward) {
            ret += " calitem-cont-next";
        }
        
        return ret;
    }
    
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SpanningEvent<?>)) {
            return false;
        } else {
            @SuppressWarnings("rawtypes")
            SpanningEvent o = (SpanningEvent)other;
            // Throws NullPointerException when this instance's event is null.
            return this.event.equals(o.event) && this.offset == o.offset && this.columns == o.columns;
        }
    }
    
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances hash alike.
        return Objects.hash(event, offset, columns);
    }
}
