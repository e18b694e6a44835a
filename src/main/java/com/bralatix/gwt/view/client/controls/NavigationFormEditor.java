/*
 * Builds a navigation form from view data and, on submit, either navigates to the state it
 * produces or, when the "live" property is true, lets a LiveFormController fetch and render
 * results as the form changes. createForm must run before getFormValuesKey, since that method
 * reads navform and stickyParameters. getFormValuesKey starts from the state in the "token"
 * property, with sticky parameters copied from the shown results, or else from a copy of
 * ViewEngine.state, and the form then writes its values into it. Live results are fetched with an
 * extra "f" parameter, drawn into the "bd" panel, and also become ViewEngine.state.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.HtmlFormFieldData;
import com.bralatix.gwt.forms.client.NavigationForm;
import com.bralatix.gwt.forms.client.fields.SuggestField;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.view.client.GetCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.render.RenderCompleteCallback;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;

/**
 * Creates a navigation form on-the-fly given
 * view data properties and fields.
 */
public class NavigationFormEditor extends Composite implements LiveFormController.LiveForm<ViewState, ViewData> {
	private SimplePanel div;
	private String token;

	private NavigationForm navform;
	private LiveFormController<ViewState, ViewData> liveform;
	
	/**
	 * State of the results now shown; sticky parameter values are copied from it, and showResult
	 * replaces it.
	 */
	private ViewState currentResultsKey;

	/**
	 * Created only in live mode; normalize iterates it.
	 */
	private ArrayList<String> liveIgnoreParameters;
	private ArrayList<String> stickyParameters;

	public NavigationFormEditor(ViewData view) {
		token = view.getProperty("token");
		
		div = new SimplePanel();
		initWidget(div);
	}
	
	public void render(ViewData view) {
		createForm(view);
	}

	public void createForm(ViewData view) {
		HtmlFormFieldData fieldData = new HtmlFormFieldData(view);
		FormData formdata = FormEditor.getFormData(view);
		
		// make the navigation form
		currentResultsKey = ViewEngine.state;
		navform = new NavigationForm(fieldData, ViewEngine.state);
		
		boolean autofill = ParseProperty.asBoolean(fieldData, "autofill", true);
		if (autofill) {
			navform.render(formdata);
		}
		
		stickyParameters = new ArrayList<String>();
		ParseProperty.asList(fieldData, "sticky-parameters", stickyParameters);
		
		if (ParseProperty.asBoolean(fieldData, "live", false)) {
			// In live mode the starting results key is the form's own values rather than the
			// engine state as it was.
			currentResultsKey = getFormValuesKey();
			
			navform.setTrackFormChanges(true);
			liveform = new LiveFormController<ViewState, ViewData>(this);
			
			liveIgnoreParameters = new ArrayList<String>();
			ParseProperty.asList(fieldData, "live-ignore-parameters", liveIgnoreParameters);
		}
		
		navform.setHandler(new NavigationForm.Handler() {
			@Override
			public void onSubmit(NavigationForm form) {
				// History.newItem with false adds a history entry without firing a change event,
				// so live mode does not navigate; results come from the live controller.
				if (liveform != null)
					History.newItem(getFormValuesKey().toHistoryToken(), false);
				else
					navigate(form);
			}
			
			@Override
			public void onPossibleFormChange(Element sourceInsideForm, Event event) {
				if (liveform != null)
					liveform.onPossibleFormChange(sourceInsideForm, event);
			}
			
			@Override
			public void onGotNewSuggestions(SuggestField field) {
				if (liveform != null) {
					ViewState formValues = getFormValuesKey(); 
					
					// The first suggestion is written into the state before results are requested
					// for it.
					field.submitFirstSuggestion(formValues);
					liveform.getResults(formValues);
				}
			}
		});
		
		div.add(navform);
	}
		
	private void navigate(NavigationForm form) {
		ViewState state = getFormValuesKey();
		ViewEngine.navigate(state);
	}
	
	@Override
	protected void onUnload() {
		if (liveform != null)
			liveform.clearCache();
	}

	@Override
	public ViewState getFormValuesKey() {
		ViewState state;
		if (token != null) {
			state = ViewState.fromHistoryToken(token);
			// Sticky parameters survive the token reset; for example, if the shown results have
			// sort=date, the fresh token state also gets sort=date.
			for (String name : stickyParameters) {
				state.setParameter(name, currentResultsKey.getParameter(name));
			}
		}else{
			state = ViewEngine.state.copy();
		}
		
		// The form writes its field values into the state last, so they override both the token
		// and the sticky values.
		navform.submit(state);
		
		return state;
	}

	@Override
	public void getResults(final ViewState key, final LiveFormController.LiveFormCallback<ViewState, ViewData> callback) {
		System.err.println("# getting results for " + getLogString(key));
		
		// flag the request as a live update
		ViewState keyWithUpdate = key.copy();
		keyWithUpdate.setParameter("f", "live-update");
		
		Proteus.fireEvent(Proteus.StandardEventType.LIVE_UPDATE_LOADING);
		ViewEngine.get(keyWithUpdate, new GetCallback() {
			@Override
			public void render(ViewRequest request, ViewData view) {
				callback.onSuccess(new LiveFormController.LiveFormResult<ViewState, ViewData>(key, view));
			}
		});
	}
	
	@Override
	public void showResult(LiveFormController.LiveFormResult<ViewState, ViewData> result) {
		currentResultsKey = result.key;
		ViewEngine.state = currentResultsKey;
		Panel bd = RootPanel.get("bd");
		ViewEngine.renderView(ViewRequest.createInstanceForOtherRequest(result.key), result.value, bd, new RenderCompleteCallback() {
			public void onRenderComplete(ViewData view, Widget widget)
			{
				// scheduleFinally runs the command after the current event's code finishes, just
				// before control returns to the browser, so LIVE_UPDATE_LOAD follows the render.
				Scheduler.get().scheduleFinally(new Scheduler.ScheduledCommand()
				{
					public void execute() {
						Proteus.fireEvent(Proteus.StandardEventType.LIVE_UPDATE_LOAD);
					}
				});
			}
		});
	}

	@Override
	public String getLogString(ViewState key) {
		return "query=" + ((key != null) ? key.getParameter("query") : "NULL");
	}

	@Override
	public ViewState getCurrentResultsKey() {
		return currentResultsKey;
	}

	/**
	 * Returns a copy without the ignored parameters, so the caller's key is unchanged; null comes
	 * back as null.
	 */
	private ViewState normalize(ViewState key) {
		if (key != null) {
			key = key.copy();
			for (String name : liveIgnoreParameters) key.removeParameter(name);
		}
		return key;
	}
	
	@Override
	public boolean areEquivalent(ViewState key1, ViewState key2) {
		key1 = normalize(key1);
		key2 = normalize(key2);
		
		// For example, with "page" ignored, query=a&page=2 and query=a&page=1 are equivalent.
		return key1.equals(key2);
	}

	public void applyEncodedFilter(String encodedFilter) {
		ViewState copy = getFormValuesKey().copy();
		
		String exist = copy.getParameter("filter");
		if (exist != null && exist.length() > 0) {
			// A new filter is appended with a space; existing "a" plus "b" gives "a b".
			encodedFilter = exist + " " + encodedFilter;
		}
		
		copy.setParameter("filter", encodedFilter);
		
		if (liveform != null) {
			// Live mode fetches right away and records history without firing navigation;
			// otherwise the engine navigates.
			liveform.getResults(copy);
			History.newItem(copy.toHistoryToken(), false);
		}else{
			ViewEngine.navigate(copy);
		}
	}

}
