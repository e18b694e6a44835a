/*
 * Renders a navigation form from view data and turns its values into a ViewState. It then either
 * navigates to that state or, in live mode, serves as the LiveForm for a LiveFormController that
 * fetches and renders results in place. createForm must run before the other methods, because it
 * builds the form and the parameter lists that getFormValuesKey and areEquivalent read.
 * currentResultsKey holds the state whose results are on screen and is updated by showResult.
 */
package com.bralatix.gwt.view.client.controls;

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
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.view.client.GetCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.render.RenderCompleteCallback;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;

/**
 * Editor which turns a form into an editor that navigates to a new page.
 *
 * The parameters listed in "sticky-parameters" are always resubmitted.
 * With "live" set, the view is updated via AJAX instead of entering & leaving pages.
 */
public class NavigationFormEditor
extends Composite
implements LiveFormController.LiveForm<ViewState,ViewData>
{
	/**
	 * When present, this history token is the base state for every form key, used instead of the
	 * current view state.
	 */
	private String token;
	private SimplePanel div;
	private NavigationForm navform;
	private LiveFormController<ViewState,ViewData> liveform;
	private ViewState currentResultsKey;
	private ArrayList<String> liveIgnoreParameters;
	private ArrayList<String> stickyParameters;

	public NavigationFormEditor(ViewData view) {
		this.token = view.getProperty("token");
		div = new SimplePanel();
		initWidget(div);
	}

	public void render(final ViewData view) {
		createForm(view);
	}

	public void createForm(final ViewData view) {
		HtmlFormFieldData formFieldData = new HtmlFormFieldData(view);
		FormData formdata = FormEditor.getFormData(view);

		// Starts as the current view state. Live mode replaces it with the form's own key, so a
		// first identical key is treated as already displayed.
		currentResultsKey = ViewEngine.state;
		navform = new NavigationForm(formFieldData, ViewEngine.state);
		// autofill defaults to true and fills the fields from the view's form data.
		boolean autofill = ParseProperty.asBoolean(formFieldData, "autofill", true);
		if (autofill) {
			navform.render(formdata);
		}

		// Always resubmit these parameters
		stickyParameters = new ArrayList<String>();
		ParseProperty.asList(formFieldData, "sticky-parameters", stickyParameters);

		// live defaults to false. Only in live mode is a controller created and form changes
		// tracked, and each handler below checks liveform before acting.
		if (ParseProperty.asBoolean(formFieldData, "live", false)) {
			currentResultsKey = getFormValuesKey();
			navform.setTrackFormChanges(true);
			liveform = new LiveFormController<ViewState,ViewData>(this);
			liveIgnoreParameters = new ArrayList<String>();
			ParseProperty.asList(formFieldData, "live-ignore-parameters", liveIgnoreParameters);
		}

		navform.setHandler(new NavigationForm.Handler() {
			@Override
			public void onSubmit(NavigationForm form) {
				if (liveform != null) {
					// Hijack the submit for fluid typing.
					History.newItem(getFormValuesKey().toHistoryToken(), false);
				} else {
					navigate(form);
				}
			}

			@Override
			public void onPossibleFormChange(Element sourceInsideForm, Event event) {
				if (liveform != null) {
					liveform.onPossibleFormChange(sourceInsideForm, event);
				}
			}

			@Override
			public void onGotNewSuggestions(SuggestField field) {
				if (liveform != null) {
					ViewState formValues = getFormValuesKey();
					// Preload first result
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
		if (liveform != null) {
			liveform.clearCache();
		}
	}

	@Override
	public ViewState getFormValuesKey() {
		ViewState state;
		// With a token, sticky parameters are copied from the displayed results state; for example
		// a sticky sort keeps the shown sort value even though the token lacks it. Without a
		// token, the current view state is copied.
		if (token != null) {
			state = ViewState.fromHistoryToken(token);

			for (String name: stickyParameters) {
				state.setParameter(name, currentResultsKey.getParameter(name));
			}
		} else {
			state = ViewEngine.state.copy();
		}

		// Calling navform.submit() here is an important side-effect
		navform.submit(state);
		return state;
	}

	@Override
	public void getResults(final ViewState key, final LiveFormController.LiveFormCallback<ViewState,ViewData> callback) {
		System.err.println("# getting results for " + getLogString(key));
		// The fetched request is marked with f=live-update, while the callback still reports the
		// original key, which the controller compares and caches.
		ViewState keyWithUpdate = key.copy();
		keyWithUpdate.setParameter("f", "live-update");
		ViewEngine.get(keyWithUpdate, new GetCallback() {
			@Override
			public void render(ViewRequest request, ViewData view) {
				callback.onSuccess(new LiveFormController.LiveFormResult<ViewState,ViewData>(key, view));
			}
		});
	}

	@Override
	public void showResult(LiveFormController.LiveFormResult<ViewState, ViewData> result) {
		currentResultsKey = result.key;
		// The shown key also becomes the engine's current state, and the view is then rendered
		// into the element with id bd.
		ViewEngine.state = currentResultsKey;
		Panel bd = RootPanel.get("bd");
		ViewEngine.renderView(ViewRequest.createInstanceForOtherRequest(result.key), result.value, bd, new RenderCompleteCallback() {
			@Override
			public void onRenderComplete(ViewData data, Widget widget) {
			}
		});
	}

	@Override
	public String getLogString(ViewState key) {
		return "query=" + (key != null? key.getParameter("query") : "NULL");
	}

	@Override
	public ViewState getCurrentResultsKey() {
		return currentResultsKey;
	}

	/**
	 * Works on a copy with the live-ignore parameters removed, so comparisons skip them without
	 * changing keys held elsewhere; null stays null.
	 */
	private ViewState normalize(ViewState key) {
		if (key != null) {
			// Clone
			key = key.copy();
			for (String name : liveIgnoreParameters) {
				key.removeParameter(name);
			}
		}
		return key;
	}

	@Override
	public boolean areEquivalent(ViewState key1, ViewState key2) {
		key1 = normalize(key1);
		key2 = normalize(key2);
		return key1.equals(key2);
	}

	/**
	 * Apply the given filter to the existing filter parameter.
	 */
	public void applyEncodedFilter(String filter) {
		// New filter text is appended after any existing filter with a space; for example, an
		// existing a plus a new b gives a b.
		ViewState copy = this.getFormValuesKey().copy();
		String exist = copy.getParameter("filter");
		if (exist != null && exist.length() > 0) {
			filter = exist + " " + filter;
		}
		copy.setParameter("filter", filter);
		// Live mode fetches immediately and records history without a page change; otherwise it
		// navigates normally.
		if (liveform != null)
		{
			liveform.getResults(copy);
			History.newItem(copy.toHistoryToken(), false);
		} else {
			ViewEngine.navigate(copy);
		}
	}
}
