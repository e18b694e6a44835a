/*
 * Builds the whole widget tree of a skin customization dialog in its constructor: a skin row with
 * a picker list and action links, a hidden tabbed editor with layout, colors, fonts, logo and
 * advanced pages, and a row of save, apply and cancel controls. No values are loaded or read here;
 * every input is a public field, so code that holds the dialog fills and reads the widgets
 * directly. Clicks on the seven action controls only forward the event to seven abstract hooks, so
 * a concrete subclass supplies all behaviour. The constructor must run to its end before the
 * widget is usable, because the root panel is attached by initWidget in its last steps.
 */
package com.bralatix.gwt.view.client.customize;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TabPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ColorInput;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

/**
 * Concrete subclasses implement the seven click hooks. Every instance gives its root element the
 * same id, "customize", at the end of construction.
 */
public abstract class AbstractCustomizeDialog extends Composite {
	/**
	 * Top section with the skin heading, the skin list and the four skin action anchors; unlike
	 * custom, it starts visible.
	 */
	public FlowPanel skin;
	/**
	 * Created as a single-select list and left empty; no item is added anywhere in this class, so
	 * the list shows nothing until outside code fills it.
	 */
	public ListBox skinlist;
	/**
	 * Copy, rename and delete start hidden while customize starts visible; nothing in this class
	 * changes that, so showing them is up to code that holds these fields.
	 */
	public Anchor copy;
	public Anchor rename;
	public Anchor delete;
	public Anchor customize;
	
	/**
	 * Wrapper around the tab panel. It is created hidden, so a fresh dialog shows only the skin
	 * row and the button row until setVisible(true) is called on this field.
	 */
	public FlowPanel custom;
	/**
	 * Holds five tabs, added in this order: layout at index 0, colors at 1, fonts at 2, logo at 3
	 * and advanced at 4. Any code that picks tabs by index depends on that order.
	 */
	public TabPanel tabpanel;

	/**
	 * Colors tab page; its only child is an inner panel styled "colors" that carries every heading
	 * and grid of the page.
	 */
	public FlowPanel colors;
	public ColorInput banner_bgcolor;
	public ColorInput banner_color;
	public ColorInput tabs_color;
	public ColorInput tabs_bgcolor;
	public ColorInput tabs_selected_color;
	/**
	 * Each shadow list holds exactly two items, "true" at index 0 and "false" at index 1. Its
	 * value is therefore a string rather than a boolean, and a fresh list shows the "true" entry
	 * first.
	 */
	public ListBox tabs_shadow;
	public ColorInput tabs2_color;
	public ColorInput tabs2_bgcolor;
	public ColorInput tabs2_selected_color;
	public ListBox tabs2_shadow;
	public ColorInput feed_selected_bgcolor;
	public ColorInput feed_selected_bdcolor;
	public ColorInput body_bgcolor;
	public ColorInput link_color;
	public ColorInput link_hover_color;
	public ColorInput title_color;
	/**
	 * Item values are lowercase, hyphenated keys, and index 0 holds an entry whose text and value
	 * are both "", so an empty string is a valid selection here.
	 */
	public ListBox body_texture;
	
	public FlowPanel layout;
	/**
	 * These six anchors contain only image markup and get no click handler in this class. They are
	 * added to the page in the order grid3, grid2, grid1, grid4, grid5, grid6, so the number in a
	 * field name does not match its on-screen position.
	 */
	public Anchor grid1;
	public Anchor grid2;
	public Anchor grid3;
	public Anchor grid4;
	public Anchor grid5;
	public Anchor grid6;

	/**
	 * Plain free text with no parsing or check; the label next to it shows an example value
	 * written with a px unit.
	 */
	public TextBox sidebar_hide_threshold;

	public FlowPanel fonts;
	public ListBox font;

	public FlowPanel logo;
	public ColorInput logo_bgcolor;
	/**
	 * Like the sidebar threshold, the four logo spacing boxes take raw text with no validation in
	 * this class.
	 */
	public TextBox logo_space_top;
	public TextBox logo_space_bottom;
	public TextBox logo_space_right;
	public TextBox logo_space_left;

	public FlowPanel advanced;
	/**
	 * Multi-line free text shown on the advanced tab; nothing here reads or checks its content.
	 */
	public TextArea overrides;
	
	/**
	 * Save and apply are Buttons while cancel is an Anchor; all three sit together in the panel
	 * styled "but" below the tabs.
	 */
	public Button save;
	public Button apply;
	public Anchor cancel;
	
	public AbstractCustomizeDialog() {
		// Root panel handed to initWidget at the end. Its children are added in the order skin,
		// custom, buttons, and a FlowPanel shows them in that order.
		FlowPanel container = new FlowPanel();
		
		skin = new FlowPanel();
		skin.addStyleName("skins");
		ElementPanel skinLabel = new ElementPanel("H3");
		// setInnerHTML treats the message as markup, so any tags in it are rendered. Appending ""
		// turns the result into a String; a null result would become the text "null".
		skinLabel.getElement().setInnerHTML(i18n.core.skin_selector_label()+"");
		skin.add(skinLabel);
		// The false argument makes the list single-select, so at most one skin is selected at a
		// time.
		skinlist = new ListBox(false);
		skin.add(skinlist);
		// The second argument, true, makes the anchor treat its text as HTML rather than as plain
		// text.
		copy = new Anchor(i18n.core.Copy()+"", true);
		copy.setVisible(false);
		// Each anonymous handler does nothing but pass the event to the matching abstract method.
		// The wiring stays fixed here and the behaviour lives in the subclass.
		copy.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				copyClick(event);
			}
		});
		skin.add(copy);
		rename = new Anchor(i18n.core.Rename()+"", true);
		rename.setVisible(false);
		rename.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				renameClick(event);
			}
		});
		skin.add(rename);
		delete = new Anchor(i18n.core.Delete()+"", true);
		delete.setVisible(false);
		delete.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				deleteClick(event);
			}
		});
		skin.add(delete);
		customize = new Anchor(i18n.core.customize_skin_button_value()+"", true);
		customize.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				customizeClick(event);
			}
		});
		skin.add(customize);
		container.add(skin);

		custom = new FlowPanel();
		custom.addStyleName("custom");
		// Hidden at start, so the whole tabbed editor stays out of view even though its widgets
		// are fully built below.
		custom.setVisible(false);
		tabpanel = new TabPanel();
		
		layout = new FlowPanel();
		FlowPanel sidebar = new FlowPanel();
		sidebar.addStyleName("buttons");
		// The label starts empty and its content is then replaced through setInnerHTML, so the
		// message is rendered as markup and not escaped as it would be with Label's text
		// constructor.
		Label title_sidebar = new Label("");
		title_sidebar.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_layout_sidebar_heading()+"");
		sidebar.add(title_sidebar);
		// With asHTML true the img tag string becomes an image inside the anchor. The panel shows
		// three left-side icons ordered large, medium, small and then three right-side icons
		// ordered small, medium, large.
		grid3 = new Anchor("<img src=\"/images/proteus/icons/32x32/custom-left-lg.png\">", true);
		sidebar.add(grid3);
		grid2 = new Anchor("<img src=\"/images/proteus/icons/32x32/custom-left-md.png\">", true);
		sidebar.add(grid2);
		grid1 = new Anchor("<img src=\"/images/proteus/icons/32x32/custom-left-sm.png\">", true);
		sidebar.add(grid1);
		grid4 = new Anchor("<img src=\"/images/proteus/icons/32x32/custom-right-sm.png\">", true);
		sidebar.add(grid4);
		grid5 = new Anchor("<img src=\"/images/proteus/icons/32x32/custom-right-md.png\">", true);
		sidebar.add(grid5);
		grid6 = new Anchor("<img src=\"/images/proteus/icons/32x32/custom-right-lg.png\">", true);
		sidebar.add(grid6);
		layout.add(sidebar);
		
		FlowPanel sidebar_breakpoint = new FlowPanel();
		sidebar_breakpoint.addStyleName("buttons");
		Label breakpoint = new Label("");
		// The label joins two messages with a literal example, giving a heading followed by "(",
		// the for-example message, " 720px)".
		breakpoint.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_layout_sidebar_hide_threshold()+" ("+i18n.core.for_example()+" 720px)");
		sidebar_breakpoint.add(breakpoint);
		sidebar_hide_threshold = new TextBox();
		// setVisibleLength only sets the displayed width of seven characters; it does not stop
		// longer input.
		sidebar_hide_threshold.setVisibleLength(7);
		sidebar_breakpoint.add(sidebar_hide_threshold);
		layout.add(sidebar_breakpoint);
		
		// First tab added, so the layout page takes index 0.
		tabpanel.add(layout, i18n.core.gwtctrl_skin_customize_dialog_tabtitle_layout()+"");

		colors = new FlowPanel();
		FlowPanel colorpanel = new FlowPanel();
		colorpanel.addStyleName("colors");
		ElementPanel title_headers = new ElementPanel("H4");
		title_headers.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_header_heading()+"");
		colorpanel.add(title_headers);
		// One row by two columns: setWidget(0, 0) fills the left cell and setWidget(0, 1) the
		// right one. zonetabs, zonefeed, zonebody and logospacing use the same pattern.
		Grid zoneheaders = new Grid(1,2);
		FlowPanel headers = new FlowPanel();
		Label title_headers_bg = new Label("");
		title_headers_bg.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_background()+"");
		headers.add(title_headers_bg);
		banner_bgcolor = new ColorInput();
		headers.add(banner_bgcolor);
		zoneheaders.setWidget(0, 0, headers);
		FlowPanel headertext = new FlowPanel();
		Label title_headertext = new Label("");
		title_headertext.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_text()+"");
		headertext.add(title_headertext);
		banner_color = new ColorInput();
		headertext.add(banner_color);
		zoneheaders.setWidget(0, 1, headertext);
		colorpanel.add(zoneheaders);
		// Unlike the other grids, whose heading sits above the grid, each cell here carries its
		// own H4 heading, because the primary and secondary tab blocks each need one.
		Grid zonetabs = new Grid(1,2);
		FlowPanel tabs = new FlowPanel();
		ElementPanel title_tabs = new ElementPanel("H4");
		title_tabs.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_primary_tabs_heading()+"");
		tabs.add(title_tabs);
		Label title_tabs_bg = new Label("");
		title_tabs_bg.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_background()+"");
		tabs.add(title_tabs_bg);
		tabs_bgcolor = new ColorInput();
		tabs.add(tabs_bgcolor);
		Label title_tabs_fg = new Label("");
		title_tabs_fg.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_text()+"");
		tabs.add(title_tabs_fg);
		tabs_color = new ColorInput();
		tabs.add(tabs_color);
		Label title_tabs_selected = new Label("");
		title_tabs_selected.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_selected_text()+"");
		tabs.add(title_tabs_selected);
		tabs_selected_color = new ColorInput();
		tabs.add(tabs_selected_color);
		Label title_tabs_shadow = new Label("");
		title_tabs_shadow.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_text_shadow()+"");
		tabs.add(title_tabs_shadow);
		tabs_shadow = new ListBox(false);
		// The Yes and No texts come from messages, but the stored values are the fixed strings
		// "true" and "false", so reading the value does not depend on language.
		tabs_shadow.addItem(i18n.core.Yes()+"", "true");
		tabs_shadow.addItem(i18n.core.No()+"", "false");
		tabs.add(tabs_shadow);
		zonetabs.setWidget(0, 0, tabs);
		// The secondary tab block copies the primary one field for field: background, text,
		// selected text and shadow, in the same order.
		FlowPanel tabs2 = new FlowPanel();
		ElementPanel title_tabs2 = new ElementPanel("H4");
		title_tabs2.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_secondary_tabs_heading()+"");
		tabs2.add(title_tabs2);
		Label title_tabs2_bg = new Label("");
		title_tabs2_bg.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_background()+"");
		tabs2.add(title_tabs2_bg);
		tabs2_bgcolor = new ColorInput();
		tabs2.add(tabs2_bgcolor);
		Label title_tabs2_fg = new Label("");
		title_tabs2_fg.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_text()+"");
		tabs2.add(title_tabs2_fg);
		tabs2_color = new ColorInput();
		tabs2.add(tabs2_color);
		Label title_tabs2_selected = new Label("");
		title_tabs2_selected.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_selected_text()+"");
		tabs2.add(title_tabs2_selected);
		tabs2_selected_color = new ColorInput();
		tabs2.add(tabs2_selected_color);
		Label title_tabs2_shadow = new Label("");
		title_tabs2_shadow.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_text_shadow()+"");
		tabs2.add(title_tabs2_shadow);
		tabs2_shadow = new ListBox(false);
		tabs2_shadow.addItem(i18n.core.Yes()+"", "true");
		tabs2_shadow.addItem(i18n.core.No()+"", "false");
		tabs2.add(tabs2_shadow);
		zonetabs.setWidget(0, 1, tabs2);
		colorpanel.add(zonetabs);

		// The feed selection heading goes on colorpanel before its grid, matching the header block
		// above.
		ElementPanel title_feed = new ElementPanel("H4");
		title_feed.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_feed_selection_heading()+"");
		colorpanel.add(title_feed);
		Grid zonefeed = new Grid(1,2);
		FlowPanel feedbg = new FlowPanel();
		Label title_feedbg = new Label("");
		title_feedbg.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_background()+"");
		feedbg.add(title_feedbg);
		feed_selected_bgcolor = new ColorInput();
		feedbg.add(feed_selected_bgcolor);
		zonefeed.setWidget(0, 0, feedbg);
		FlowPanel feedbd = new FlowPanel();
		Label title_feedbd = new Label("");
		title_feedbd.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_border()+"");
		feedbd.add(title_feedbd);
		feed_selected_bdcolor = new ColorInput();
		feedbd.add(feed_selected_bdcolor);
		zonefeed.setWidget(0, 1, feedbd);
		colorpanel.add(zonefeed);

		ElementPanel title_body = new ElementPanel("H4");
		title_body.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_body_heading()+"");
		colorpanel.add(title_body);
		Grid zonebody = new Grid(1,2);
		// The left body cell stacks page title color, background color and texture; the right cell
		// holds the two link colors.
		FlowPanel body = new FlowPanel();
		Label title_body_title_color = new Label("");
		title_body_title_color.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_body_page_title()+"");
		body.add(title_body_title_color);
		title_color = new ColorInput();
		body.add(title_color);
		Label title_body_bg = new Label("");
		title_body_bg.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_background()+"");
		body.add(title_body_bg);
		body_bgcolor = new ColorInput();
		body.add(body_bgcolor);
		Label title_body_texture = new Label("");
		title_body_texture.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_texture_heading()+"");
		body.add(title_body_texture);
		
		body_texture = new ListBox(false);
		// An entry with empty text and empty value at index 0; a fresh single-select list shows it
		// as the current choice.
		body_texture.addItem("","");
		// The display text comes from a message while the value is a fixed key, so stored settings
		// stay the same in every language.
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Ticks()+"","ticks");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_3px_Tile()+"","3px-tile");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_45deg_fabric_dark()+"","45-degree-fabric-dark");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_45deg_fabric_light()+"","45-degree-fabric-light");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Arabesque()+"","arabesque");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Arches()+"","arches");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Asfalt_Dark()+"","asfalt-dark");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Asfalt_Light()+"","asfalt-light");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Axiom_Pattern()+"","axiom-pattern");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Batthern()+"","batthern");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Bedge_Grunge()+"","bedge-grunge");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Black_Felt()+"","black-felt");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Black_Linen()+"","black-linen");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Black_Thread()+"","black-thread");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Black_Thread_Light()+"","black-thread-light");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Brick_Wall()+"","brick-wall");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Brick_Wall_Dark()+"","brick-wall-dark");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Bright_Squares()+"","bright-squares");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Brushed_Alum()+"","brushed-alum");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Buried()+"","buried");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cardboard()+"","cardboard");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cardboard_Flat()+"","cardboard-flat");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cartographer()+"","cartographer");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Checkered_Light_Emboss()+"","checkered-light-emboss");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Checkered_Pattern()+"","checkered-pattern");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Clean_Gray_Paper()+"","clean-gray-paper");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Clean_Textile()+"","clean-textile");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cloth_Alike()+"","cloth-alike");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Concrete_Wall()+"","concrete-wall");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Concrete_Wall_2()+"","concrete-wall-2");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Concrete_Wall_3()+"","concrete-wall-3");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Connected()+"","connected");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Crisp_Paper_Ruffles()+"","crisp-paper-ruffles");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cross_Scratches()+"","cross-scratches");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Crossword()+"","crossword");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cubes()+"","cubes");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Cutcube()+"","cutcube");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Dark_Mosaic()+"","dark-mosaic");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Dark_Stripes()+"","dark-stripes");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Dark_Stripes_Light()+"","dark-stripes-light");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Dark_Wood()+"","dark-wood");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Diagmonds()+"","diagmonds");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Diagmonds_Light()+"","diagmonds-light");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Diagonal_Noise()+"","diagonal-noise");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Diamond_Upholstery()+"","diamond-upholstery");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Dimension()+"","dimension");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Double_Lined()+"","double-lined");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Dust()+"","dust");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Escheresque()+"","escheresque");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Escheresque_Dark()+"","escheresque-dark");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Exclusive_Paper()+"","exclusive-paper");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Fabric_Plaid()+"","fabric-plaid");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Fake_Brick()+"","fake-brick");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Farmer()+"","farmer");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Felt()+"","felt");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Flowers()+"","flowers");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Foggy_Birds()+"","foggy-birds");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Food()+"","food");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Fresh_Snow()+"","fresh-snow");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Gplay()+"","gplay");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Gradient_Squares()+"","gradient-squares");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Graphy()+"","graphy");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Graphy_Dark()+"","graphy-dark");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Gray_Floral()+"","gray-floral");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Green_Cup()+"","green-cup");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Green_Dust_and_Scratches()+"","green-dust-and-scratches");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Grey_Sandbag()+"","grey-sandbag");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Grid_Noise()+"","grid-noise");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Groovepaper()+"","groovepaper");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Grunge_Wall()+"","grunge-wall");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Hexellence()+"","hexellence");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Lined_Paper_2()+"","lined-paper-2");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Notebook()+"","notebook");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Notebook_Dark()+"","notebook-dark");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Paper()+"","paper");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Paper_2()+"","paper-2");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Paper_Fibers()+"","paper-fibers");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Project_Paper()+"","project-paper");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Rice_Paper()+"","rice-paper");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Rice_Paper_2()+"","rice-paper-2");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Rice_Paper_3()+"","rice-paper-3");
		body_texture.addItem(i18n.core.gwtctrl_skin_customize_dialog_texture_option_Tree_Bark()+"","tree-bark");
		// The texture list is attached only after all items are added, so it is complete by the
		// time it joins the body cell.
		body.add(body_texture);
		zonebody.setWidget(0, 0, body);
		FlowPanel links = new FlowPanel();
		Label title_links_color = new Label("");
		title_links_color.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_link_color()+"");
		links.add(title_links_color);
		link_color = new ColorInput();
		links.add(link_color);
		Label title_links_hover_color = new Label("");
		title_links_hover_color.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_colors_link_hover_color()+"");
		links.add(title_links_hover_color);
		link_hover_color = new ColorInput();
		links.add(link_hover_color);
		// The link colors take the right cell of the body grid.
		zonebody.setWidget(0, 1, links);
		colorpanel.add(zonebody);
		
		colors.add(colorpanel);
		// Second tab, index 1; the colors wrapper is added, not colorpanel itself.
		tabpanel.add(colors, i18n.core.gwtctrl_skin_customize_dialog_tabtitle_colors()+"");
		
		fonts = new FlowPanel();
		Label title_fonts = new Label("");
		// The fonts tab-title message is used twice, once as this heading and once as the tab
		// label when the page is added.
		title_fonts.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_tabtitle_fonts()+"");
		fonts.add(title_fonts);
		font = new ListBox(false);
		// As with textures, the shown names come from messages while the values are fixed
		// lowercase keys; with no empty entry, a fresh list selects "sansserif" at index 0.
		font.addItem(i18n.core.gwtctrl_skin_customize_dialog_fonts_sans()+"", "sansserif");
		font.addItem(i18n.core.gwtctrl_skin_customize_dialog_fonts_serif()+"", "serif");
		font.addItem(i18n.core.fontface_Arial_displayname()+"", "arial");
		font.addItem(i18n.core.fontface_Calibri_displayname()+"", "calibri");
		font.addItem(i18n.core.fontface_Geneva_displayname()+"", "geneva");
		font.addItem(i18n.core.fontface_Helvetica_displayname()+"", "helvetica");
		font.addItem(i18n.core.fontface_Lucida_displayname()+"", "lucida");
		font.addItem(i18n.core.fontface_Tahoma_displayname()+"", "tahoma");
		font.addItem(i18n.core.fontface_Trebuchet_displayname()+"", "trebuchet");
		font.addItem(i18n.core.fontface_Verdana_displayname()+"", "verdana");
		fonts.add(font);
		// Third tab, index 2.
		tabpanel.add(fonts, i18n.core.gwtctrl_skin_customize_dialog_tabtitle_fonts()+"");
		
		logo = new FlowPanel();
		Label tab_logo_bg = new Label("");
		tab_logo_bg.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_bgcolor()+"");
		logo.add(tab_logo_bg);
		logo_bgcolor = new ColorInput();
		logo.add(logo_bgcolor);
		ElementPanel tab_logo_spacing_title = new ElementPanel("H4");
		// Same heading-plus-example scheme as the sidebar threshold, here with an example of
		// "5px".
		tab_logo_spacing_title.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_logo_spacing_heading()+" ("+i18n.core.for_example()+" 5px)");
		logo.add(tab_logo_spacing_title);
		Grid logospacing = new Grid(1,2);
		FlowPanel updown = new FlowPanel();
		Label logo_top = new Label("");
		// The spacing labels reuse the top, bottom, right and left margin messages of an export
		// setting instead of messages of their own.
		logo_top.getElement().setInnerHTML(i18n.core.setting_export_margin_top_label()+"");
		updown.add(logo_top);
		logo_space_top = new TextBox();
		logo_space_top.setVisibleLength(7);
		updown.add(logo_space_top);
		Label logo_space_bottom_label = new Label("");
		logo_space_bottom_label.getElement().setInnerHTML(i18n.core.setting_export_margin_bottom_label()+"");
		updown.add(logo_space_bottom_label);
		logo_space_bottom = new TextBox();
		logo_space_bottom.setVisibleLength(7);
		updown.add(logo_space_bottom);
		// Top and bottom boxes share the left cell, right and left boxes the right cell.
		logospacing.setWidget(0, 0, updown);
		FlowPanel rightleft = new FlowPanel();
		Label logo_space_right_label = new Label("");
		logo_space_right_label.getElement().setInnerHTML(i18n.core.setting_export_margin_right_label()+"");
		rightleft.add(logo_space_right_label);
		logo_space_right = new TextBox();
		logo_space_right.setVisibleLength(7);
		rightleft.add(logo_space_right);
		Label logo_space_left_label = new Label("");
		logo_space_left_label.getElement().setInnerHTML(i18n.core.setting_export_margin_left_label()+"");
		rightleft.add(logo_space_left_label);
		logo_space_left = new TextBox();
		logo_space_left.setVisibleLength(7);
		rightleft.add(logo_space_left);
		logospacing.setWidget(0, 1, rightleft);
		logo.add(logospacing);
		// Fourth tab, index 3.
		tabpanel.add(logo, i18n.core.gwtctrl_skin_customize_dialog_tabtitle_logo()+"");
		
		advanced = new FlowPanel();
		Label advanced_help = new Label("");
		advanced_help.getElement().setInnerHTML(i18n.core.gwtctrl_skin_customize_dialog_custom_advanced()+"");
		advanced.add(advanced_help);
		overrides = new TextArea();
		// Sets the visible size only, 15 rows by 40 characters; the amount of text is not limited.
		overrides.setVisibleLines(15);
		overrides.setCharacterWidth(40);
		advanced.add(overrides);
		// Fifth and last tab, index 4.
		tabpanel.add(advanced, i18n.core.gwtctrl_skin_customize_dialog_tabtitle_custom()+"");
		
		custom.add(tabpanel);
		// Must come after all tabs are added. With no tabs, index 0 is out of range and TabPanel
		// throws IndexOutOfBoundsException, and selecting index 0 makes the layout page show
		// first.
		tabpanel.selectTab(0);
		// Turning animation off makes tab changes take effect at once, with no transition.
		tabpanel.setAnimationEnabled(false);
		container.add(custom);
		
		FlowPanel buttons = new FlowPanel();
		buttons.addStyleName("but");
		// This Button constructor takes the label and the click handler together; the handler
		// again only forwards to the abstract hook.
		save = new Button(i18n.core.Save()+"", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				saveClick(event);
			}
		});
		buttons.add(save);
		apply = new Button(i18n.core.Apply()+"", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				applyClick(event);
			}
		});
		buttons.add(apply);
		cancel = new Anchor(i18n.core.Cancel()+"", true);
		cancel.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				cancelClick(event);
			}
		});
		buttons.add(cancel);
		container.add(buttons);

		// Wraps the finished tree as this composite's widget. It must run once and before
		// getElement, since the composite has no element until then.
		initWidget(container);
		// Every instance sets this same id on its root element.
		getElement().setId("customize");
	}
	
	/**
	 * Runs when the copy anchor is clicked; that anchor starts hidden.
	 */
	protected abstract void copyClick(ClickEvent event);

	/**
	 * Runs on the rename anchor, which also starts hidden.
	 */
	protected abstract void renameClick(ClickEvent event);

	/**
	 * Runs on the delete anchor, which also starts hidden.
	 */
	protected abstract void deleteClick(ClickEvent event);

	/**
	 * Runs on the customize anchor, the only skin action that starts visible.
	 */
	protected abstract void customizeClick(ClickEvent event);

	/**
	 * Apply and save are separate hooks; this class gives them no difference beyond which control
	 * calls which.
	 */
	protected abstract void applyClick(ClickEvent event);

	/**
	 * Runs when the save button is clicked.
	 */
	protected abstract void saveClick(ClickEvent event);

	/**
	 * Runs on the cancel anchor; this class changes no visibility or values on cancel, so any
	 * reset is left to the subclass.
	 */
	protected abstract void cancelClick(ClickEvent event);
}
