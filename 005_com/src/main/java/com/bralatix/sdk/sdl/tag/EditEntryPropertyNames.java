package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterates over the list of property names in the entry
 * being edited.
 * 
 * @see com.bralatix.sdk.props.GetProperty2#getPropertyNames()
 * @see NewEntry#getPropertyStore()
 */
public class EditEntryPropertyNames extends Foreach {
    public EditEntryPropertyNames(Configuration config) {
        super(config);
    }


    /**
     * Gets the property names of the entry being edited.
     */
    public Object getList(Scope scope) {
        try {

            // A non-entry value under edit raises ClassCastException, which is caught below and
            // gives an empty list.
            NewEntry ne = (NewEntry) scope.getVariable("edit");
            
            if(ne != null) {
                GetProperty2 props = ne.getPropertyStore();
                if(props != null) {
                    return props.getPropertyNames();
                }
            }
        }
        catch(ClassCastException e) {
            // not an entry being edited; fall through to the empty list
        }
        
        // An empty array rather than null lets the loop run with no iterations.
        return new String[0];

    }
}
