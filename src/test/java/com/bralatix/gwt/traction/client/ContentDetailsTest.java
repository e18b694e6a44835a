package com.bralatix.gwt.traction.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The GWT client's entry and item details (GWT-RPC types) as suggestion lists show them, through the classes
 * themselves.
 */
class ContentDetailsTest {

    /** The display HTML the server set (a search hit's snippet) is shown as markup; without it the text is escaped. */
    @Test
    void displayHtmlSetIsShownAsMarkup() {
        EntryDetails entry = new EntryDetails(new TractionId("1.1", new Project("Demo"), 1), "Plans & <notes>", null, null, 0, null);
        assertEquals("Demo1: Plans &amp; &lt;notes&gt;", entry.getDisplayHtml());
        entry.setDisplayHtml("Quarterly <b>plan</b>");
        assertEquals("Quarterly <b>plan</b>", entry.getDisplayHtml());
    }
}
