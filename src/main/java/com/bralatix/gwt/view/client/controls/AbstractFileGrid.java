/*
 * Provides an empty file-drop panel and a content panel, plus two HTML fragments, before and
 * after, that together wrap a seven-column file table. before opens the table through the header,
 * an empty tbody and the start of a footer message div. after closes that div, adds select-all and
 * select-none links and a bulk-action dropdown, then closes the footer and the table. The two form
 * complete markup only when joined in that order, with any footer message between them.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.i18n;

public abstract class AbstractFileGrid extends Composite {

	public FlowPanel div, fileDropContainer;
	
	
	/**
	 * Both fragments are built when each instance is created, so the translated strings are read
	 * at that time. The links call a script-side FileGrid object that must already exist in the
	 * page.
	 */
	public String after = "</div>\n" +
			"<p>"+i18n.core.cfi_localnav_action_select()+": <a href=\"#\" id=\"multi-select-all\" onclick=\"return YAHOO.traction.FileGrid.action('multi','selectall');\">"+i18n.core.cfi_file_table_selection_options_all()+"</a> | <a href=\"#\" id=\"multi-select-none\" onclick=\"return YAHOO.traction.FileGrid.action('multi','selectnone');\">"+i18n.core.cfi_file_table_selection_options_none()+"</a><br>\n" +
			"<select size=\"1\" id=\"multi-select-action\" name=\"table-select\">\n" +
			"<option value=\"\">"+i18n.core.cfi_file_table_actions_option_dummy()+":</option>\n" +
			"<option value=\"delete\">"+i18n.core.cfi_file_table_actions_option_delete()+"</option>\n" +
			"</select>\n" +
			"</p>\n" +
			"</td>\n" +
			"</tr>\n" +
			"</tfoot>\n" +
			"</table>";
	
	public String before = "<table id=\"multi\">\n" +
			"<thead class=\"sort\">\n" +
			"<tr>\n" +
			"<th class=\"ckbx\" nowrap>\n" +
			"<input type=\"checkbox\" id=\"multi-checkall\">\n" +
			"</th>\n" +
			"<th nowrap>\n" +
			"<a href=\"javascript:void(0)\">"+i18n.core.cfi_file_table_filename_column_heading()+"</a>\n" +
			"</th>\n" +
			"<th nowrap>\n" +
			"<a href=\"javascript:void(0)\">"+i18n.core.cfi_file_table_lastmod_column_heading()+"</a>\n" +
			"</th>\n" +
			"<th nowrap>\n" +
			"<a href=\"javascript:void(0)\">"+i18n.core.cfi_file_table_lastmoduser_column_heading()+"</a>\n" +
			"</th>\n" +
			"<th nowrap>\n" +
			"<a href=\"javascript:void(0)\">"+i18n.core.cfi_file_table_filesize_column_heading()+"</a>\n" +
			"</th>\n" +
			"<th nowrap>"+i18n.core.cfi_file_table_checkoutowner_column_heading()+"</th>\n" +
			"<th nowrap>"+i18n.core.cfi_file_table_info_column_heading()+"</th>\n" +
			"</tr>\n" +
			"</thead>\n" +
			"<tbody>\n" +
			"</tbody>\n" +
			"<tfoot>\n" +
			"<tr>\n" +
			"<td colspan=\"7\" id=\"tft\">\n" +
			"<div id=\"tft-msg\">";
	
	public AbstractFileGrid() {
		FlowPanel container = new FlowPanel();
		fileDropContainer = new FlowPanel();
		container.add(fileDropContainer);
		div = new FlowPanel();
		container.add(div);
		initWidget(container);
		addStyleName("filegrid-container");
	}
}
