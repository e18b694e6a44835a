/*
 * Builds a manual test page for how ViewState survives link encoding. The left column renders each
 * URL from ViewStateTestUrls.HASH four ways: GWT Hyperlink, GWT Anchor, raw HTML with a
 * "/traction#" href, and raw HTML with a "#" href. The right column dumps the current history
 * token and the parsed state. Every link appends x (the section, 0 to 3) and y (the URL's index),
 * the same parameters the constructor reads back, so after following a link its own row is drawn
 * highlighted. Everything is built in the constructor, and the only helper is the highlight
 * styling.
 */
package com.bralatix.gwt.view.client.test;

import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Hyperlink;
import com.bralatix.gwt.regions.client.RegionAwarePanel;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ViewStateTester extends Composite {
    
    /**
     * Aliases of the shared tables, so callers can reach them through this class.
     */
    public static final String[] HASH = ViewStateTestUrls.HASH;
    public static final String[] EXPECT_HASH = ViewStateTestUrls.EXPECT_HASH;
    public static final String[][][] EXPECT_PARAMS = ViewStateTestUrls.EXPECT_PARAMS;
    
    private RegionAwarePanel fixIE = new RegionAwarePanel(0);
    private FlowPanel div = new FlowPanel();
    
    /**
     * The state passed in is the one being inspected; its output goes to the right column, and its
     * x and y only pick which link is highlighted.
     */
    public ViewStateTester(ViewState state) {
        
        // Determine which link, if any, needs to be highlighted
        int x = NativeTypeConversion.string2int(state.getParameter("x"), -1);
        // -1 is the fallback for missing parameters; since sections are 0 to 3 and indexes start
        // at 0, it never matches a row, so nothing is highlighted on a plain visit.
        int y = NativeTypeConversion.string2int(state.getParameter("y"), -1);
          
        // One row, two cells: links go in column 0 and the dump in column 1; the id is targeted by
        // the injected stylesheet.
        Grid grid = new Grid(1, 2);
        grid.getElement().setId("grid");
        
        FlowPanel left = new FlowPanel();
        
        // Test various flavors of hyperlinks/anchors to see what encoding 
        // errors we have.
        
        left.add(new HTML("<h3>Hyperlinks</h3>"));
        FlowPanel hyperlinkPanel = new FlowPanel();
        hyperlinkPanel.getElement().setId("hyperlinks");
        for (int i = 0; i < HASH.length; i++) {
            FlowPanel fp = new FlowPanel();
            if (x == 0 && y == i) {
                highlight(fp);
            }
            // Section 0 token, e.g. for index 2 it is
            // "/test&control=ViewState&p+1=v+1&p2=v2&x=0&y=2"; the ViewState helper produces the
            // visible text from it.
            String h = HASH[i] + "&x=0&y=" + i;
            fp.add(new Hyperlink(h, false,
                    ViewState.decodeForHyperlink(h)));
            hyperlinkPanel.add(fp);
        }
        left.add(hyperlinkPanel);
        
        left.add(new HTML("<h3>Anchors</h3>"));
        FlowPanel anchorsPanel = new FlowPanel();
        anchorsPanel.getElement().setId("anchors");
        for (int i = 0; i < HASH.length; i++) {
            FlowPanel fp = new FlowPanel();
            if (x == 1 && y == i) {
                highlight(fp);
            }
            // Same token as a full "/traction#" href, decoded with the anchor variant instead.
            String h = "/traction#" + HASH[i] + "&x=1&y=" + i;
            fp.add(new Anchor(h, false,
                    ViewState.decodeForAnchor(h)));
            anchorsPanel.add(fp);
        }
        left.add(anchorsPanel);
        
        left.add(new HTML("<h3>HTML (/traction#...)</h3>"));
        FlowPanel htmlPanel = new FlowPanel();
        htmlPanel.getElement().setId("html");
        // These two sections skip widgets and write markup strings through setInnerHTML, so the
        // hrefs reach the browser exactly as concatenated; the inline style repeats what
        // highlight() sets.
        String html = "";
        for (int i = 0; i < HASH.length; i++) {
            String h = "/traction#" + HASH[i] + "&x=2&y=" + i;
            html += "<div" +
                    ((x == 2 && y == i) ? 
                            " style=\"background-color: #ffffff; " +
                                     "font-weight: bold;\"" :
                            "") + 
                    "><a href=\"" + h + "\">" + h + "</a></div>";
        }
        htmlPanel.getElement().setInnerHTML(html);
        left.add(htmlPanel);
        
        left.add(new HTML("<h3>HTML (#...)</h3>"));
        FlowPanel htmlPanel2 = new FlowPanel();
        htmlPanel2.getElement().setId("html2");
        String html2 = "";
        for (int i = 0; i < HASH.length; i++) {
            // Bare fragment href, unlike section 2, which includes the "/traction" path.
            String h = "#" + HASH[i] + "&x=3&y=" + i;
            html2 += "<div" +
                    ((x == 3 && y == i) ? 
                            " style=\"background-color: #ffffff; " +
                            "font-weight: bold;\"" :
                            "") +
                    "><a href=\"" + h + "\">" + h + "</a></div>";
        }
        htmlPanel2.getElement().setInnerHTML(html2);
        left.add(htmlPanel2);
        
        grid.setWidget(0, 0, left);
        
        
        FlowPanel dump = new FlowPanel();
        dump.getElement().setId("dump");
        
        // Dump the current history token
        FlowPanel token = new FlowPanel();
        token.getElement().setId("token");
        // The raw token as the browser reports it, for comparison with the parsed values below;
        // setInnerText shows it as text, not markup.
        token.getElement().setInnerText(History.getToken());
        
        dump.add(new HTML("<style>#grid td { padding-left: 40px; } " +
                "#dump td { padding: 3px 5px; } " +
                "#dump h3 { padding-top: 0; } " +
                "#token, #state, #path, #type, #params { padding-bottom: 20px; } " +
                "#hyperlinks, #anchors, #html, #html2 { padding-bottom: 20px; }</style>"));
        dump.add(new HTML("<h3>History Token</h3>"));
        dump.add(token);
        
        // Dump the full toString() representation of the state
        FlowPanel statediv = new FlowPanel();
        statediv.getElement().setId("state");
        statediv.getElement().setInnerText(state.toString());
        dump.add(new HTML("<h3>State .toString()</h3>"));
        dump.add(statediv);
        
        // Dump the state path
        FlowPanel path = new FlowPanel();
        path.getElement().setId("path");
        path.getElement().setInnerText(state.getPath());
        dump.add(new HTML("<h3>State Path</h3>"));
        dump.add(path);
        
        // Dump the state type
        FlowPanel type = new FlowPanel();
        type.getElement().setId("type");
        type.getElement().setInnerText(state.getType());
        dump.add(new HTML("<h3>State Type</h3>"));
        dump.add(type);
        
        // Dump the state parameter map
        HashMap<String, String> params = state.getParameterMap();
        // Rows are sized to the map, so an empty map gives an empty grid.
        Grid paramGrid = new Grid(params.size(), 2);
        paramGrid.getElement().setId("params");
        paramGrid.setBorderWidth(1);
        ArrayList<String> keys = new ArrayList<String>(params.keySet());
        // Keys are sorted so rows come out in a stable order regardless of the map's iteration
        // order.
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = params.get(key);
            paramGrid.setText(i, 0, key);
            paramGrid.setText(i, 1, value);
        }
        dump.add(new HTML("<h3>State Parameters</h3>"));
        dump.add(paramGrid);
        
        
        grid.setWidget(0, 1, dump);
        
        
        div.add(grid);
        // Composite requires initWidget before the widget is used; everything above is attached to
        // div first.
        initWidget(div);
    }
    
    /**
     * Marks a link's wrapper as the one the current state came from.
     */
    private void highlight(FlowPanel fp) {
        fp.getElement().getStyle().setProperty("backgroundColor", "#ffffff");
        fp.getElement().getStyle().setProperty("fontWeight", "bold");
    }
}
