package com.bralatix.gwt.view.client.render;

/**
 * Renders a "Search" view, whose output is the HTML of the search results, the same way as an
 * "HTML" view (including the "mode"/"region" placement).
 */
public final class SearchRenderer extends HTMLRenderer {
}
