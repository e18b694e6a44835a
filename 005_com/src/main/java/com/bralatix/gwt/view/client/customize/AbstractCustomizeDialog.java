/*
 * Builds a skin selection and customization form as a single GWT composite. Every widget is
 * created in the constructor and kept in a public field, so a subclass or caller can fill in
 * values, read them back and toggle visibility. The form has a skin picker with copy, rename,
 * delete and customize links, and a hidden customization area. That area holds a five-tab panel
 * (layout, colors, fonts, logo, advanced overrides), followed by an apply button and a cancel
 * link. Clicks on the skin links, apply and cancel are forwarded to six abstract methods. A
 * subclass supplies all of the behavior, while this class supplies only structure, localized
 * labels and option values.
 */
package com.bralatix.gwt.view.client.customize;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TabPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ColorInput;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

/**
 * Concrete subclasses must implement the six click callbacks. Everything else (loading a skin into
 * the inputs, showing the hidden links and panel, reading values on apply) is done through the
 * public fields.
 */
public abstract class AbstractCustomizeDialog extends Composite {

    /**
     * These widget fields are all assigned in the constructor and not reassigned anywhere in this
     * class. They are null until the constructor has reached their assignment, so nothing should
     * touch them earlier.
     */
    public ListBox body_texture;
    public ListBox font;
    public ColorInput feed_selected_bgcolor;
    public ColorInput feed_selected_bdcolor;
    public ColorInput body_bgcolor;
    public ColorInput title_color;
    public ColorInput link_color;
    public ColorInput link_hover_color;
    public ColorInput banner_bgcolor;
    public ColorInput banner_color;
    public ColorInput tabs_bgcolor;
    public ColorInput tabs_color;
    public ColorInput tabs_selected_color;
    public ColorInput tabs2_bgcolor;
    public ColorInput tabs2_color;
    public ColorInput tabs2_selected_color;
    public ColorInput logo_bgcolor;
    /**
     * The four logo spacing boxes are plain text boxes with no parsing or validation here.
     * Whatever the user types is what a reader of these fields gets back.
     */
    public TextBox logo_space_top;
    public TextBox logo_space_right;
    public TextBox logo_space_bottom;
    public TextBox logo_space_left;
    /**
     * The two shadow lists hold the string values "true" and "false" rather than booleans. Callers
     * compare or parse the selected value themselves.
     */
    public ListBox tabs_shadow;
    public ListBox tabs2_shadow;
    /**
     * Free-text overrides typed in the advanced tab. Nothing in this class restricts their length
     * or content.
     */
    public TextArea overrides;
    /**
     * Container for the skin heading, the skin list and the four skin action links, always shown
     * at the top of the form.
     */
    public FlowPanel skin;
    public ListBox skinlist;
    public Anchor customize;
    public Anchor copy;
    public Anchor rename;
    public Anchor delete;
    /**
     * Wraps the tab panel. It starts hidden, so the whole customization area stays invisible until
     * outside code makes it visible.
     */
    public FlowPanel custom;
    public FlowPanel layout;
    public FlowPanel colors;
    public FlowPanel fonts;
    public FlowPanel logo;
    public FlowPanel advanced;
    /**
     * The six layout anchors get no click handler in this constructor. Any reaction to them has to
     * be attached through these public fields.
     */
    public Anchor grid1;
    public Anchor grid2;
    public Anchor grid3;
    public Anchor grid4;
    public Anchor grid5;
    public Anchor grid6;
    /**
     * Tabs are added in a fixed order, which gives these indices: 0 layout, 1 colors, 2 fonts, 3
     * logo, 4 advanced.
     */
    public TabPanel tabpanel;
    public Button apply;
    public Anchor cancel;

    /**
     * Runs from the delete link's handler at click time, never during construction, so an override
     * can rely on subclass fields already being initialized.
     */
    protected abstract void deleteClick(ClickEvent event);

    /**
     * Invoked when the rename link is clicked; like the other callbacks, it receives the original
     * GWT click event unchanged.
     */
    protected abstract void renameClick(ClickEvent event);

    /**
     * Invoked when the copy link is clicked. The link starts hidden, so this cannot fire until
     * outside code shows it.
     */
    protected abstract void copyClick(ClickEvent event);

    /**
     * Invoked when the customize link is clicked. That link is the only one of the four skin links
     * visible from the start.
     */
    protected abstract void customizeClick(ClickEvent event);

    /**
     * Invoked by the apply button. The implementation is expected to read the current values from
     * the public input fields.
     */
    protected abstract void applyClick(ClickEvent event);

    /**
     * Invoked when the cancel link next to the apply button is clicked.
     */
    protected abstract void cancelClick(ClickEvent event);

    /**
     * Builds the widget tree into a local root panel and only then hands it to initWidget. The
     * order of the add calls fixes the on-screen order, and the order of the tabpanel.add calls
     * fixes the tab indices.
     */
    public AbstractCustomizeDialog() {
        // Local root panel that becomes the composite's single wrapped widget at the end of the
        // constructor.
        FlowPanel gwtctrl_skin_dialog = new FlowPanel();
        // skin selector
        skin = new FlowPanel();
        skin.addStyleName("skins");
        ElementPanel h3 = new ElementPanel("H3");
        h3.getElement().setInnerHTML(i18n.core.skin_selector_label());
        skin.add(h3);
        // Single-selection list that is left empty here. The available skins have to be added from
        // outside before the user can choose one.
        skinlist = new ListBox(false);
        skin.add(skinlist);
        // The true argument makes the anchor treat its text as HTML. The copy, rename and delete
        // links all start hidden, so only the customize link shows at first.
        copy = new Anchor(i18n.core.Copy(), true);
        copy.setVisible(false);
        // Each anonymous handler only forwards the event to the matching abstract method, which
        // keeps all behavior in the subclass.
        copy.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                copyClick(event);
            }
        });
        skin.add(copy);
        rename = new Anchor(i18n.core.Rename(), true);
        rename.setVisible(false);
        rename.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                renameClick(event);
            }
        });
        skin.add(rename);
        delete = new Anchor(i18n.core.Delete(), true);
        delete.setVisible(false);
        delete.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                deleteClick(event);
            }
        });
        skin.add(delete);
        // Unlike the three links above, customize is left visible. In a fresh dialog it is the
        // only action the user can start from the skin area.
        customize = new Anchor(i18n.core.customize_skin_button_value(), true);
        customize.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                customizeClick(event);
            }
        });
        skin.add(customize);
        gwtctrl_skin_dialog.add(skin);
        // customize area
        custom = new FlowPanel();
        custom.addStyleName("custom");
        custom.setVisible(false);
        // tabs
        tabpanel = new TabPanel();
        // layout
        layout = new FlowPanel();
        // Holds the sidebar heading and the six layout choice anchors; the "buttons" style class
        // applies to this group.
        FlowPanel buts2 = new FlowPanel();
        buts2.addStyleName("buttons");
        // Labels in this form are created empty and filled through setInnerHTML. The localized
        // message is therefore rendered as HTML markup instead of being escaped as plain text.
        Label widths = new Label("");
        widths.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_layout_sidebar_heading());
        buts2.add(widths);
        // The anchors are added in the order grid3, grid2, grid1, grid4, grid5, grid6, so the
        // field numbers do not match the left-to-right order on screen. The true argument makes
        // each image tag render as an image.
        grid3 = new Anchor("<img src=\"/images/proteus/icons/32x32/custom-left-lg.png\">", true);
        buts2.add(grid3);
        grid2 = new Anchor("<img src=\"/images/proteus/icons/32x32/custom-left-md.png\">", true);
        buts2.add(grid2);
        grid1 = new Anchor("<img src=\"/images/proteus/icons/32x32/custom-left-sm.png\">", true);
        buts2.add(grid1);
        grid4 = new Anchor("<img src=\"/images/proteus/icons/32x32/custom-right-sm.png\">", true);
        buts2.add(grid4);
        grid5 = new Anchor("<img src=\"/images/proteus/icons/32x32/custom-right-md.png\">", true);
        buts2.add(grid5);
        grid6 = new Anchor("<img src=\"/images/proteus/icons/32x32/custom-right-lg.png\">", true);
        buts2.add(grid6);
        layout.add(buts2);
        // Registers the layout panel as tab 0, which is the tab selected at the end of the
        // constructor.
        tabpanel.add(layout, i18n.core.gwtctrl_skin_customize_dialog_tabtitle_layout());
        // colors
        colors = new FlowPanel();
        // One inner panel with the "colors" style class wraps every color group. That panel, not
        // colors itself, holds the headings and grids.
        FlowPanel darkcolor = new FlowPanel();
        darkcolor.addStyleName("colors");
        ElementPanel header45 = new ElementPanel("H4");
        header45.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_header_heading());
        darkcolor.add(header45);
        // A one-row, two-column grid: cell (0,0) holds the banner background input and cell (0,1)
        // holds the banner text color input.
        Grid headergrid = new Grid(1, 2);
        FlowPanel headerleft = new FlowPanel();
        Label bgcolor = new Label("");
        bgcolor.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_background());
        headerleft.add(bgcolor);
        banner_bgcolor = new ColorInput();
        headerleft.add(banner_bgcolor);
        headergrid.setWidget(0, 0, headerleft);
        FlowPanel headerright = new FlowPanel();
        Label textcolor = new Label("");
        textcolor.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_text());
        headerright.add(textcolor);
        banner_color = new ColorInput();
        headerright.add(banner_color);
        headergrid.setWidget(0, 1, headerright);
        darkcolor.add(headergrid);
        // Same two-cell pattern: primary tab settings go in the left cell and secondary tab
        // settings in the right cell, each with background, text, selected text and shadow.
        Grid menugrid = new Grid(1, 2);
        FlowPanel menuleft = new FlowPanel();
        ElementPanel header6 = new ElementPanel("H4");
        header6.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_primary_tabs_heading());
        menuleft.add(header6);
        Label tabs_bgcolor_label = new Label("");
        tabs_bgcolor_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_background());
        menuleft.add(tabs_bgcolor_label);
        tabs_bgcolor = new ColorInput();
        menuleft.add(tabs_bgcolor);
        Label tabs_color_label = new Label("");
        tabs_color_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_text());
        menuleft.add(tabs_color_label);
        tabs_color = new ColorInput();
        menuleft.add(tabs_color);
        Label tabs_selectedcolor_label = new Label("");
        tabs_selectedcolor_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_selected_text());
        menuleft.add(tabs_selectedcolor_label);
        tabs_selected_color = new ColorInput();
        menuleft.add(tabs_selected_color);
        Label tabs_shadow_label = new Label("");
        tabs_shadow_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_text_shadow());
        menuleft.add(tabs_shadow_label);
        // Yes is added first, so a new list selects index 0 and reports the value "true" until
        // something changes the selection.
        tabs_shadow = new ListBox(false);
        tabs_shadow.addItem(i18n.core.Yes(), "true");
        tabs_shadow.addItem(i18n.core.No(), "false");
        menuleft.add(tabs_shadow);
        menugrid.setWidget(0, 0, menuleft);
        FlowPanel menuright = new FlowPanel();
        ElementPanel header7 = new ElementPanel("H4");
        header7.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_secondary_tabs_heading());
        menuright.add(header7);
        Label tabs2_bgcolor_label = new Label("");
        tabs2_bgcolor_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_background());
        menuright.add(tabs2_bgcolor_label);
        tabs2_bgcolor = new ColorInput();
        menuright.add(tabs2_bgcolor);
        Label tabs2_color_label = new Label("");
        tabs2_color_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_text());
        menuright.add(tabs2_color_label);
        tabs2_color = new ColorInput();
        menuright.add(tabs2_color);
        Label tabs2_selectedcolor_label = new Label("");
        tabs2_selectedcolor_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_selected_text());
        menuright.add(tabs2_selectedcolor_label);
        tabs2_selected_color = new ColorInput();
        menuright.add(tabs2_selected_color);
        Label tabs2_shadow_label = new Label("");
        tabs2_shadow_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_text_shadow());
        menuright.add(tabs2_shadow_label);
        // Mirrors the primary tabs shadow list: same labels, same "true"/"false" values, and the
        // same default at index 0.
        tabs2_shadow = new ListBox(false);
        tabs2_shadow.addItem(i18n.core.Yes(), "true");
        tabs2_shadow.addItem(i18n.core.No(), "false");
        menuright.add(tabs2_shadow);
        menugrid.setWidget(0, 1, menuright);
        darkcolor.add(menugrid);
        // Heading for the feed selection group, whose grid pairs a background color on the left
        // with a border color on the right.
        ElementPanel header2 = new ElementPanel("H4");
        header2.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_feed_selection_heading());
        darkcolor.add(header2);
        Grid selectedgrid = new Grid(1, 2);
        FlowPanel selectedleft = new FlowPanel();
        Label feed_selected_bgcolor_label = new Label("");
        feed_selected_bgcolor_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_background());
        selectedleft.add(feed_selected_bgcolor_label);
        feed_selected_bgcolor = new ColorInput();
        selectedleft.add(feed_selected_bgcolor);
        selectedgrid.setWidget(0, 0, selectedleft);
        FlowPanel selectedright = new FlowPanel();
        Label feed_selected_bdcolor_label = new Label("");
        feed_selected_bdcolor_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_border());
        selectedright.add(feed_selected_bdcolor_label);
        feed_selected_bdcolor = new ColorInput();
        selectedright.add(feed_selected_bdcolor);
        selectedgrid.setWidget(0, 1, selectedright);
        darkcolor.add(selectedgrid);
        ElementPanel header8 = new ElementPanel("H4");
        header8.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_body_heading());
        darkcolor.add(header8);
        // Body grid: the left cell holds the page title color, the background color and the
        // texture list; the right cell holds the link and link hover colors.
        Grid bodygrid = new Grid(1, 2);
        FlowPanel bodyleft = new FlowPanel();
        Label title_color_label = new Label("");
        title_color_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_body_page_title());
        bodyleft.add(title_color_label);
        title_color = new ColorInput();
        bodyleft.add(title_color);
        Label body_bgcolor_label = new Label("");
        body_bgcolor_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_background());
        bodyleft.add(body_bgcolor_label);
        body_bgcolor = new ColorInput();
        bodyleft.add(body_bgcolor);
        Label body_texture_label = new Label("");
        body_texture_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_texture_heading());
        bodyleft.add(body_texture_label);
        // Single-selection list of background textures; its selected value, not its visible label,
        // is the texture key that code reads.
        body_texture = new ListBox(false);
        // The first entry has an empty label and an empty value, and a new list selects it. With
        // no texture chosen, the selected value is therefore the empty string.
        body_texture.addItem("", "");
        // Every later entry pairs a localized label with a lowercase hyphenated key. New entries
        // must follow the key convention, because only the key is stored as the value.
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Ticks(), "ticks");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_3px_Tile(), "3px-tile");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_45deg_fabric_dark(), "45-degree-fabric-dark");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_45deg_fabric_light(), "45-degree-fabric-light");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Arabesque(), "arabesque");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Arches(), "arches");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Asfalt_Dark(), "asfalt-dark");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Asfalt_Light(), "asfalt-light");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Axiom_Pattern(), "axiom-pattern");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Batthern(), "batthern");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Bedge_Grunge(), "bedge-grunge");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Black_Felt(), "black-felt");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Black_Linen(), "black-linen");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Black_Thread(), "black-thread");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Black_Thread_Light(), "black-thread-light");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Brick_Wall(), "brick-wall");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Brick_Wall_Dark(), "brick-wall-dark");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Bright_Squares(), "bright-squares");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Brushed_Alum(), "brushed-alum");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Buried(), "buried");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cardboard(), "cardboard");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cardboard_Flat(), "cardboard-flat");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cartographer(), "cartographer");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Checkered_Light_Emboss(), "checkered-light-emboss");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Checkered_Pattern(), "checkered-pattern");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Clean_Gray_Paper(), "clean-gray-paper");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Clean_Textile(), "clean-textile");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cloth_Alike(), "cloth-alike");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Concrete_Wall(), "concrete-wall");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Concrete_Wall_2(), "concrete-wall-2");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Concrete_Wall_3(), "concrete-wall-3");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Connected(), "connected");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Crisp_Paper_Ruffles(), "crisp-paper-ruffles");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cross_Scratches(), "cross-scratches");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Crossword(), "crossword");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cubes(), "cubes");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cutcube(), "cutcube");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Dark_Mosaic(), "dark-mosaic");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Dark_Stripes(), "dark-stripes");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Dark_Stripes_Light(), "dark-stripes-light");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Dark_Wood(), "dark-wood");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Diagmonds(), "diagmonds");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Diagmonds_Light(), "diagmonds-light");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Diagonal_Noise(), "diagonal-noise");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Diamond_Upholstery(), "diamond-upholstery");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Dimension(), "dimension");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Double_Lined(), "double-lined");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Dust(), "dust");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Escheresque(), "escheresque");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Escheresque_Dark(), "escheresque-dark");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Exclusive_Paper(), "exclusive-paper");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Fabric_Plaid(), "fabric-plaid");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Fake_Brick(), "fake-brick");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Farmer(), "farmer");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Felt(), "felt");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Flowers(), "flowers");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Foggy_Birds(), "foggy-birds");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Food(), "food");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Fresh_Snow(), "fresh-snow");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Gplay(), "gplay");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Gradient_Squares(), "gradient-squares");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Graphy(), "graphy");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Graphy_Dark(), "graphy-dark");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Gray_Floral(), "gray-floral");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Green_Cup(), "green-cup");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Green_Dust_and_Scratches(), "green-dust-and-scratches");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Grey_Sandbag(), "grey-sandbag");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Grid_Noise(), "grid-noise");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Groovepaper(), "groovepaper");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Grunge_Wall(), "grunge-wall");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Hexellence(), "hexellence");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Lined_Paper_2(), "lined-paper-2");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Notebook(), "notebook");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Notebook_Dark(), "notebook-dark");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Paper(), "paper");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Paper_2(), "paper-2");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Paper_Fibers(), "paper-fibers");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Project_Paper(), "project-paper");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Rice_Paper(), "rice-paper");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Rice_Paper_2(), "rice-paper-2");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Rice_Paper_3(), "rice-paper-3");
        body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Tree_Bark(), "tree-bark");
        // The list is attached only after all entries are added; the entries stay in the order of
        // the addItem calls.
        bodyleft.add(body_texture);
        bodygrid.setWidget(0, 0, bodyleft);
        FlowPanel bodyright = new FlowPanel();
        Label link_color_label = new Label("");
        link_color_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_link_color());
        bodyright.add(link_color_label);
        link_color = new ColorInput();
        bodyright.add(link_color);
        Label link_hover_color_label = new Label("");
        link_hover_color_label.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_link_hover_color());
        bodyright.add(link_hover_color_label);
        // The hover color input sits under the link color input in the right cell, so the two link
        // settings appear together.
        link_hover_color = new ColorInput();
        bodyright.add(link_hover_color);
        bodygrid.setWidget(0, 1, bodyright);
        darkcolor.add(bodygrid);
        colors.add(darkcolor);
        // Registers the colors panel as tab 1, after layout.
        tabpanel.add(colors, i18n.core.gwtctrl_skin_customize_dialog_tabtitle_colors());
        // fonts
        fonts = new FlowPanel();
        Label fontlabel = new Label("");
        fontlabel.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_tabtitle_fonts());
        fonts.add(fontlabel);
        // Single-selection font list. Its first entry has the value "sansserif" and is the default
        // selection, followed by "serif" and eight named faces.
        font = new ListBox(false);
        font.addItem(i18n.core.gwtctrl_skin_customize_dialog_fonts_sans(), "sansserif");
        font.addItem(i18n.core.gwtctrl_skin_customize_dialog_fonts_serif(), "serif");
        font.addItem(i18n.core.fontface_Arial_displayname(), "arial");
        font.addItem(i18n.core.fontface_Calibri_displayname(), "calibri");
        font.addItem(i18n.core.fontface_Geneva_displayname(), "geneva");
        font.addItem(i18n.core.fontface_Helvetica_displayname(), "helvetica");
        font.addItem(i18n.core.fontface_Lucida_displayname(), "lucida");
        font.addItem(i18n.core.fontface_Tahoma_displayname(), "tahoma");
        font.addItem(i18n.core.fontface_Trebuchet_displayname(), "trebuchet");
        font.addItem(i18n.core.fontface_Verdana_displayname(), "verdana");
        fonts.add(font);
        // Registers the fonts panel as tab 2.
        tabpanel.add(fonts, i18n.core.gwtctrl_skin_customize_dialog_tabtitle_fonts());
        // logo
        logo = new FlowPanel();
        Label bgcolor2 = new Label("");
        bgcolor2.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_bgcolor());
        logo.add(bgcolor2);
        // The logo tab starts with the logo background color input, placed above the spacing
        // fields.
        logo_bgcolor = new ColorInput();
        logo.add(logo_bgcolor);
        ElementPanel header9 = new ElementPanel("H4");
        // The heading adds a literal " 5px" example after the localized phrase. This hints that
        // each spacing box takes a length with a unit, but nothing here enforces that.
        header9.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_logo_spacing_heading() + " (" + i18n.core.for_example() + " 5px)");
        logo.add(header9);

        // The left cell holds the top and bottom boxes and the right cell holds the right and left
        // boxes. The screen pairing therefore differs from the field declaration order (top,
        // right, bottom, left).
        Grid spacegrid = new Grid(1, 2);
        FlowPanel spaceleft = new FlowPanel();
        Label margin_top_label = new Label("");
        margin_top_label.getElement().setInnerHTML(i18n.core.setting_export_margin_top_label());
        spaceleft.add(margin_top_label);
        logo_space_top = new TextBox();
        // setVisibleLength only sets the box's display width to seven characters. It does not
        // limit how many characters can be typed.
        logo_space_top.setVisibleLength(7);
        spaceleft.add(logo_space_top);

        Label margin_bottom_label = new Label("");
        margin_bottom_label.getElement().setInnerHTML(i18n.core.setting_export_margin_bottom_label());
        spaceleft.add(margin_bottom_label);
        logo_space_bottom = new TextBox();
        logo_space_bottom.setVisibleLength(7);
        spaceleft.add(logo_space_bottom);

        spacegrid.setWidget(0, 0, spaceleft);
        FlowPanel spaceright = new FlowPanel();
        Label margin_right_label = new Label("");
        margin_right_label.getElement().setInnerHTML(i18n.core.setting_export_margin_right_label());
        spaceright.add(margin_right_label);
        logo_space_right = new TextBox();
        logo_space_right.setVisibleLength(7);
        spaceright.add(logo_space_right);

        Label margin_left_label = new Label("");
        margin_left_label.getElement().setInnerHTML(i18n.core.setting_export_margin_left_label());
        spaceright.add(margin_left_label);
        logo_space_left = new TextBox();
        logo_space_left.setVisibleLength(7);
        spaceright.add(logo_space_left);
        spacegrid.setWidget(0, 1, spaceright);
        logo.add(spacegrid);
        // logo end
        tabpanel.add(logo, i18n.core.gwtctrl_skin_customize_dialog_tabtitle_logo());
        // custom(overrides)
        advanced = new FlowPanel();
        Label ta = new Label("");
        ta.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_custom_advanced());
        advanced.add(ta);
        // Fifteen visible lines by forty characters sets only the initial size of the area, not a
        // limit on how much text it holds.
        overrides = new TextArea();
        overrides.setVisibleLines(15);
        overrides.setCharacterWidth(40);
        advanced.add(overrides);
        // Registers the advanced panel as tab 4, the last tab.
        tabpanel.add(advanced, i18n.core.gwtctrl_skin_customize_dialog_tabtitle_custom());
        // end tabs
        custom.add(tabpanel);
        // Selection happens only after all five tabs are added, so index 0 exists and the
        // customization area opens on the layout tab.
        tabpanel.selectTab(0);
        // With animation turned off, switching tabs swaps the content immediately.
        tabpanel.setAnimationEnabled(false);
        gwtctrl_skin_dialog.add(custom);
        // buttons
        FlowPanel but = new FlowPanel();
        but.addStyleName("but");
        // The button constructor takes the click handler directly, so apply needs no separate
        // addClickHandler call.
        apply = new Button(i18n.core.Apply(), new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                applyClick(event);
            }
        });
        but.add(apply);
        // Spaces pad the localized word on both sides so it does not run into the button and the
        // link on either side.
        InlineHTML orlabel = new InlineHTML(" " + i18n.core.or() + " ");
        but.add(orlabel);
        // Cancel is an HTML-enabled anchor rather than a button, and it stays visible like apply.
        cancel = new Anchor(i18n.core.Cancel(), true);
        cancel.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                cancelClick(event);
            }
        });
        but.add(cancel);
        gwtctrl_skin_dialog.add(but);
        // initWidget wraps the root panel and may be called only once. It must come before
        // getElement, because the composite has no element until it wraps a widget.
        initWidget(gwtctrl_skin_dialog);
        // Sets the id on the wrapped root panel's element. Every instance gets the same id,
        // "customize".
        getElement().setId("customize");
    }
}
