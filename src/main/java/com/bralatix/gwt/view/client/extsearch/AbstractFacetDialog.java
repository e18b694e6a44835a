/*
 * Builds the popup content for one facet: a tip line, a one-row table of three column panels for
 * the filter entries, and an options row with two sort links and a font-scaling checkbox. Each
 * click on those three controls is forwarded to an abstract hook, so a subclass supplies the
 * behaviour. The controls and columns are public fields, so a subclass can fill the columns and
 * read the checkbox. All of them exist once this constructor returns, before any subclass field
 * initialisers run.
 */
package com.bralatix.gwt.view.client.extsearch;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.bralatix.gwt.regions.client.RegionAwarePanel;
import com.bralatix.gwt.traction.client.i18n;

/**
 * {@link Composite} representing the popup dialog that contains all the
 * {@link FilterLink} items for a single {@link Facet}.
 * 
 */
public abstract class AbstractFacetDialog extends Composite {

    
    /**
     * Link that triggers nameClick; its element is reachable for styling by subclasses.
     */
    public Anchor name;
    public Anchor count;
    public CheckBox scale;

    /**
     * One-row table whose three cells hold col0, col1 and col2, so subclasses can set per-cell
     * widths through its cell formatter.
     */
    public FlexTable cols;
    public FlowPanel col0;
    public FlowPanel col1;
    public FlowPanel col2;
    
    /**
     * Hooks called from the click handlers built in the constructor, one per option control.
     */
    protected abstract void nameClick(ClickEvent event);
    protected abstract void countClick(ClickEvent event);
    protected abstract void scaleClick(ClickEvent event);
    
    public AbstractFacetDialog() {
        final RegionAwarePanel container = new RegionAwarePanel();

        // Tip panel
        final FlowPanel tipPanel = new FlowPanel();
        tipPanel.addStyleName("tip");
        final InlineHTML tipText = new InlineHTML("" + i18n.core
                .gwtctrl_extsearch_facet_dialog_narrow_tip());
        tipPanel.add(tipText);
        container.add(tipPanel);

        // Facets panel
        final FlowPanel filtersPanel = new FlowPanel();
        filtersPanel.addStyleName("filters");

        // The three column panels sit at row 0, cells 0 to 2; subclasses rely on this layout when
        // sizing cells.
        cols = new FlexTable();
        col0 = new FlowPanel();
        cols.setWidget(0, 0, col0);
        col1 = new FlowPanel();
        cols.setWidget(0, 1, col1);
        col2 = new FlowPanel();
        cols.setWidget(0, 2, col2);
        filtersPanel.add(cols);
        
        container.add(filtersPanel);

        // Options panel
        final FlowPanel optPanel = new FlowPanel();
        optPanel.addStyleName("opt");

        final InlineHTML sortLabel = new InlineHTML(
                i18n.core.extsearch_navframe_sort_by_label() + ": ");
        optPanel.add(sortLabel);
        // The true flag makes the Anchor treat the text as HTML rather than plain text.
        name = new Anchor(
                "" + i18n.core.extsearch_navframe_sort_by_name_link_text(), true);
        name.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                nameClick(event);
            }
        });
        optPanel.add(name);

        final InlineHTML separator = new InlineHTML(" | ");
        optPanel.add(separator);

        count = new Anchor(
                "" + i18n.core.extsearch_navframe_sort_by_count_link_text(), true);
        count.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                countClick(event);
            }
        });
        optPanel.add(count);

        scale = new CheckBox(
                "" + i18n.core.extsearch_navframe_scale_font_to_count_checkbox_label());
        scale.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                scaleClick(event);
            }
        });
        optPanel.add(scale);

        container.add(optPanel);
        
        // initWidget must come before addStyleName, because style names are applied to the wrapped
        // container's element.
        initWidget(container);
        addStyleName("facet-dialog");
    }
}
