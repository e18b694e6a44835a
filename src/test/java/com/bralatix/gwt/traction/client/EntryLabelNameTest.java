package com.bralatix.gwt.traction.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The GWT client's entry label (an entry as a label in a pill box), through the class itself.
 */
class EntryLabelNameTest {

    /** The text a pill of an entry gives to edit names the entry in its project, with the delimiter given. */
    @Test
    void editFormatNamesTheEntry() {
        EntryLabelName label = new EntryLabelName(new EntryDetails(new TractionId("1.1", new Project("Marketing"), 1), "Quarterly plan", null, null, 0, null));
        assertEquals(":Marketing:Quarterly plan", label.getEditFormat(":"));
    }
}
