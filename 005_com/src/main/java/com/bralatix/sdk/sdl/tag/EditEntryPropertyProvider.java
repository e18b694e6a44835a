package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Extremely simple provider that is focused on the entry being
 * edited in the scope.
 * 
 */
public class EditEntryPropertyProvider implements ConfigProvider {

        /**
         * Uses the property store of the entry being edited, if any.
         */
        public GetProperty getConfig(Tag tag, Scope scope) {
            // The typed lookup yields the property store of the edited entry, or null when no
            // entry is being edited.
            NewEntry ne = scope.getVariable("edit", NewEntry.class);
            if (ne != null) {
                return ne.getPropertyStore();
            }
            
            return null;
        }
        
    }
