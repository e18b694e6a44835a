/*
 * A label-name suggest box that caps the list at 100 results. It shows a header with a change
 * link, and a footer when the cap is hit. A suggestion with no local name stands for a project:
 * picking it fills in the delimiter-wrapped project name and reopens the list. Picking a real
 * label fires a SelectionEvent from this box. Typing ':' or '/' accepts the highlighted suggestion
 * while the text has no local name yet. setup records the context project and clears the shared
 * label cache.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.cache.LabelNameCache;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.util.CookiePrefs;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

public abstract class AbstractLabelNameSearch<T extends LabelName, S extends AbstractLabelNameOracle<T>>
	extends SimpleSuggestBox<T, S>
	implements KeyPressHandler
{
	public static final int MAX_RESULTS = 100;
	
	private final FlowPanel header;
	private final InlineLabel heading;
	private final Anchor changeLink;
	protected Project contextProject = null;
	
	protected AbstractLabelNameSearch(S oracle, SimpleSuggestBoxOptions options)
	{
		super(oracle,options);
		// This box handles its own key presses so the delimiter keys can accept the highlighted
		// suggestion.
		box.addKeyPressHandler(this);
		box.setLimit(MAX_RESULTS);
		
		this.header = box.getDisplayHeader();
        this.heading = new InlineLabel();
        this.changeLink = new Anchor( i18n.core.gwtctrl_labelsearch_change_link() );
        this.changeLink.setVisible(false);
        this.changeLink.addClickHandler(changeLinkClickHandler);
        HorizontalPanel hor = new HorizontalPanel();
        hor.add(heading);
        hor.add(changeLink);
        hor.setCellHorizontalAlignment(changeLink, HasHorizontalAlignment.ALIGN_RIGHT);
        this.header.add(hor);
        this.header.setVisible(true);
	}
	void setDisplayHeader(String text, boolean showChangeLink)
	{
		// A null text only hides the header, leaving the old heading and link state as they were;
		// non-null text also sets whether the change link shows.
		if( text!=null )
		{
			this.heading.setText(text);
			this.changeLink.setVisible(showChangeLink);
		}
		this.header.setVisible(text!=null);
	}
	
	void setDisplayFooter(ArrayList<T> matches)
	{
		// The footer shows only when exactly MAX_RESULTS matches arrive, as the list may have been
		// cut at the limit: 100 matches show it, 99 hide it.
		String html = 
				(matches.size()==MAX_RESULTS ? 
						i18nMsg.core.gwtctrl_labelsearch_matchcount(String.valueOf(MAX_RESULTS)) : 
							null );
		FlowPanel footer = this.box.getDisplayFooter();
		if( html!=null )
			footer.getElement().setInnerHTML(html);
		footer.setVisible(html!=null);
	}
	
	public void setup (Project contextProject)
	{
		this.contextProject=contextProject;
		// Clears the whole label cache, not just this project's entries, so later lookups fetch
		// fresh data.
		LabelNameCache.reset();
	}
	
	public Project getContextProject()
	{ return contextProject; }
	
	public void addProjectPrefix (Project project)
	{
		// Only a project other than the context one gets a prefix; with ':' as the delimiter,
		// project Docs makes the value ":Docs:", and true fires change events.
		if ((project!=null) && !project.equals(contextProject))
		{
			final String delimiter = CookiePrefs.get( CookiePrefs.Preference.LabelDelimiter );
			setValue(delimiter+project.getName()+delimiter,true);
		}
	}
	
	public final void onSelection (SelectionEvent<SuggestOracle.Suggestion> event)
	{
		final T result = getSelectedSuggestion(event).result;
		// A null local name marks a project entry rather than a label.
		if (result.getLocalName()==null)
			onProjectSelect (result.getProject());
		else
			onLabelNameSelect (result);
	}
	
	private final void onProjectSelect (Project project)
	{
		final String delimiter = CookiePrefs.get( CookiePrefs.Preference.LabelDelimiter );
		setValue(delimiter +project.getName() +delimiter, true);
		// Refocusing and reopening the list let the user pick a label in the chosen project
		// straight away.
		setFocus(true);
		if (!isSuggestionListShowing())
			showSuggestionList();
	}
	
	private final void onLabelNameSelect (T labelName)
	{
		SelectionEvent.fire (this, labelName);
	}
	
	public void onKeyPress(KeyPressEvent event) 
	{
		char key = event.getCharCode();
		switch(key) 
		{
			case ':': //fall through
			case '/':
				{
					// If the text so far has a blank local name and a suggestion is highlighted,
					// the key accepts it and is swallowed; otherwise the character is typed
					// normally.
					String text = box.getValue();
					T ln = getLabelNameForQueryOnDelimiterKeyPress(text);
					String name = ln.getLocalName();
					if( GwtUtil.isBlank(name) && box.hasCurrentSuggestion() )
					{
						this.acceptCurrentSuggestion();
						event.preventDefault();
						event.stopPropagation();
					}
				}
			break;
		}
	}
	protected abstract T getLabelNameForQueryOnDelimiterKeyPress(String query);
	
	/**
	 * Hides the list, clears the input down to a bare delimiter with change events, then reopens
	 * the list for that query.
	 */
	private final ClickHandler changeLinkClickHandler = new ClickHandler()
	{
		public final void onClick (ClickEvent event)
		{
			hideSuggestionList();
			final String delimiter = CookiePrefs.get( CookiePrefs.Preference.LabelDelimiter );
			setValue(delimiter,true);
			showSuggestionList();
		}
	};
}
