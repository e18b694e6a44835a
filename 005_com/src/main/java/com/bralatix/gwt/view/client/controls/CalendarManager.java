/*
 * Handles clicks and drags on calendar event regions. A click fetches a details view for the
 * event's fqid and shows it in a modal message box whose buttons open the event's page, edit it
 * through a form, or copy it. The shown box is kept in a field so that a navigation start can hide
 * it. A drag is tracked by a DragController that highlights the day under the pointer. A drop on a
 * different day asks the edit service to move the event, then refreshes the view and expands the
 * start day and drop day regions. Constructing the manager registers it on the global event bus
 * for click, drag and navigation-start events.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.user.client.Window;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.regions.client.DragProxy;
import com.bralatix.gwt.regions.client.EventRegion;
import com.bralatix.gwt.regions.client.GenericRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.event.ClickRegionEvent;
import com.bralatix.gwt.regions.client.event.ClickRegionHandler;
import com.bralatix.gwt.regions.client.event.DragRegionEvent;
import com.bralatix.gwt.regions.client.event.DragRegionHandler;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.event.NavigationStartEvent;
import com.bralatix.gwt.traction.client.event.NavigationStartHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.GetCallback;
import com.bralatix.gwt.view.client.SimpleViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.AsyncLoadingCallback;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.ArrayList;

public class CalendarManager implements ClickRegionHandler<EventRegion>, NavigationStartHandler {
	
	/**
	 * If the window defines showSdateOverride, that function gets the spec; otherwise
	 * defaultShowSdate runs.
	 */
	public static final native void showSdate(String sdateSpec) /*-{
		if ($wnd.showSdateOverride)
			$wnd.showSdateOverride(sdateSpec);
		else
			@com.bralatix.gwt.view.client.controls.CalendarManager::defaultShowSdate(Ljava/lang/String;)(sdateSpec);
	}-*/;

	public static final void defaultShowSdate(String newSdateSpec) {
		// The new spec is compared with the current "sdate" parameter. If the spec equals the
		// current one, the current view is refreshed instead of navigating to the same state.
		// newSdateSpec must be non-null, because equals is called on it; a null current parameter
		// leads to navigation.
		String currentSdateSpec = ViewEngine.state.getParameter("sdate");
		if (newSdateSpec.equals(currentSdateSpec)) {
			ViewEngine.refresh();
		}
		else {
			ViewEngine.navigate(ViewEngine.state.toSdate(newSdateSpec));
		}
	}
	
	/**
	 * Describes what the details dialog needs about an event: the fqid, used to fetch details and
	 * forms, and the view that Open navigates to. Both on-save defaults return null, and that null
	 * is passed on to EntryFormDialog unchanged.
	 */
	public static abstract interface TargetInfo {
		public abstract String getFqid();
		public abstract ViewState getDestinationForOpen();
		
		public default OnSaveMode getOnSaveForEdit() { return null; }
		public default OnSaveMode getOnSaveForCopy() { return null; }
	}
	
	/**
	 * Target info read from a calendar event region on the page; the region's key serves as the
	 * fqid.
	 */
	public static final class EventRegionTargetInfo implements TargetInfo {
		
		private final EventRegion region;

		public EventRegionTargetInfo(EventRegion region) {
			this.region = region;
		}

		@Override
		public final String getFqid() {
			return region.getKey();
		}

		@Override
		public final ViewState getDestinationForOpen() {
			// The Open destination is the href of the first anchor inside the region, so the
			// region must contain at least one A element.
			NodeList<com.google.gwt.dom.client.Element> anchors = this.region.getElement().getElementsByTagName("A");
			String href = ((com.google.gwt.dom.client.Element)anchors.getItem(0)).getAttribute("href");
			return ViewState.fromLocalUrl(href);
		}
	}
	
	/**
	 * Fires the dialog-load event with the box element and the fqid. Any exception is logged and
	 * not rethrown, so showEventDialog still returns normally.
	 */
	private static final void fireLoadEvent(TractionMessageBox box, TargetInfo targetInfo) {
		try {
			Proteus.fireEvent(Proteus.StandardEventType.EVENT_DIALOG_LOAD, getEventData(box.getElement(), targetInfo.getFqid()));
		} catch (Exception e) {
			GwtUtil.logError(e, "Failed to fire " + Proteus.StandardEventType.EVENT_DIALOG_LOAD + " event");
		}
	}
	
	/**
	 * Plain JavaScript object handed to listeners: the dialog element, the item fqid and the
	 * dialog-load event type.
	 */
	public static native JavaScriptObject getEventData(Element dialog, String fqid) /*-{
		return {
			dialog: dialog,
			item: fqid,
			type: @com.bralatix.gwt.traction.client.Proteus.StandardEventType::EVENT_DIALOG_LOAD
		};
	}-*/;
	
	/**
	 * Each instance adds its own handlers: itself for clicks and navigation starts, and one new
	 * DragController for drags.
	 */
	public CalendarManager() {
		Global.events.addHandler(EventRegion.events.CLICK, this);
		Global.events.addHandler(EventRegion.events.DRAG, new DragController());
		Global.events.addHandler(NavigationStartEvent.getType(), this);
	}
	
	/**
	 * Dialog currently shown, or null. It is set in showEventDialog and cleared by any button
	 * click in the dialog.
	 */
	private TractionMessageBox box = null;

	@Override
	public void onClick(ClickRegionEvent<EventRegion> event) {
		EventRegion region = event.getRegion();
		showEventDetails(region);
		// preventDefault keeps the browser from following the event's link, and stopPropagation
		// stops the region event from travelling further.
		event.getEvent().preventDefault();
		event.stopPropagation();
	}
	
	@Override
	public void onNavigationStart(NavigationStartEvent event) {
		// Closes an open details dialog when navigation begins, so it does not stay over the next
		// view.
		if (box != null)
			box.hide(true);
	}
	
	/**
	 * Callback for the move-event call. On success it refreshes the view, and after the render it
	 * expands the regions matching the start and drop days. On failure it hides the proxy and
	 * resets the drag state before the inherited failure handling runs.
	 */
	private static final class MoveEventOperationCallback extends AsyncLoadingCallback<ViewData> {
		
		private final Region region0;
		private final Region region1;
		private final Runnable hideAndReset;
		/**
		 * Expands the first region in the refreshed document that matches the given one.
		 * @param oldRegion The region as it was before the refresh.
		 */
		private static final void expand(final Region oldRegion) {
			// The refresh re-creates the regions, so the old region only serves to find its match
			// in the current document; with no match, nothing is expanded.
			final Region region = Region.getFirstRegion(oldRegion, Document.get());
			if (region != null)
				region.setExpanded(true);
		}

		private MoveEventOperationCallback(final Region region0, final Region region1, Runnable hideAndReset) {
			this.region0 = region0;
			this.region1 = region1;
			this.hideAndReset = hideAndReset;
		}
		
		@Override
		public final void onSuccess(ViewData result) {
			onSuccess();
			// The refresh starts only after the server accepted the move, so the event is rendered
			// on its new day.
			ViewEngine.refresh(refreshCallback(), false);
		}

		@Override
		public final void onFailure(final Throwable t) {
			// Drag state is reset first, so the proxy is gone before the inherited failure
			// handling reports the error.
			hideAndReset.run();
			super.onFailure(t);
		}

		@Override
		protected final void handleOtherGwtTractionException(GwtTractionException e) {
			// Authentication failures appear as a modal "Sorry" box with the exception's message;
			// all other exceptions go to the inherited handling.
			if (e.isAuthenticationException())
				TractionMessageBox.showModal("Sorry", e.getMessage());
			else
				super.handleOtherGwtTractionException(e);
		}
		
		private final SimpleViewCallback refreshCallback() {
			return new SimpleViewCallback() {
				
				@Override
				public final void afterRender(ViewRequest request, ViewData view) {
					super.afterRender(request, view);
					// Expansion runs after the render, because only then does the document hold
					// the new regions.
					expandRegions();
				}

				@Override
				public final void onSuccessOrFailure(ViewRequest request) {
					// Runs whether the refresh succeeds or fails, so the drag proxy is always
					// hidden and the controller reset once the move completes.
					hideAndReset.run();
					super.onSuccessOrFailure(request);
				}
			};
		}
		
		private final void expandRegions() {
			expand(region0);
			expand(region1);
		}
	}

	/**
	 * Holds the state of the drag in progress across drag states. State 0 records the start day;
	 * state 1 moves the proxy and the day highlight; state 2 either performs the drop or only
	 * resets. Any other state is ignored.
	 */
	private static final class DragController implements DragRegionHandler<EventRegion> {

		/**
		 * True once a drag-over event has arrived. A drag that ends without one never created a
		 * proxy and is only reset.
		 */
		private boolean wasDragOver = false;
		/**
		 * Day the drag began on; it is overwritten at each drag start, and reset does not clear
		 * it.
		 */
		private GenericRegion startDay = null;
		/**
		 * Highlighted day under the pointer, or null when the pointer is over no day.
		 */
		private GenericRegion currentDay = null;
		// Used to show what is being dragged.
		private DragProxy proxy = null;
		
		@Override
		public final void onDrag(DragRegionEvent<EventRegion> event) {

			switch (event.getDragState()) {
				
			case 0: // drag started
				// Stash the day we started dragging from
				startDay = getCurrentDay(event);
				break;
				
			case 1: // dragged over
				wasDragOver = true;
				adjustProxy(event);

				// newday is null when the pointer is over no day. updateCurrentDay then removes
				// the old highlight and stores null.
				final GenericRegion newday = getCurrentDay(event);
				updateCurrentDay(newday);
				break;
				
			case 2: // drag ended
				// Without any drag-over event there is no target day, so the controller only
				// resets.
				if (wasDragOver)
					onDrop(event);
				else
					hideAndReset();
				break;
				
			default:
				break;
			}
		}

		private final void onDrop(DragRegionEvent<EventRegion> event) {
			// The day is read from the regions under the pointer at drop time, not from
			// currentDay.
			final GenericRegion dropday = getCurrentDay(event);
			// Dropped outside a day or back on the start day: nothing to move.
			if (dropday == null)
				cancelAndReset();
			else if (dropday.equals(startDay))
				cancelAndReset();
			else
				applyDrop(dropday, event.getRegion().getKey());
		}

		private final void applyDrop(final GenericRegion dropDay, String fqidStr) {
			// Sends the event region's key and the drop day's "ms" property. Reset is deferred:
			// the callback receives hideAndReset and runs it after the server call and refresh, so
			// the proxy stays visible until then.
			ViewServiceFactory.getEditService().moveEvent(
					fqidStr, dropDay.getProperty("ms"),
					false, new MoveEventOperationCallback(startDay, dropDay, this::hideAndReset));
		}

		/**
		 * Creates the proxy from the calitem element on the first drag-over,
		 * afterwards only repositions it.
		 */
		private final void adjustProxy(DragRegionEvent<EventRegion> event) {

			EventRegion region = event.getRegion();
			
			if (proxy == null) {

				// The proxy is built from the region element's grandparent, so the region must sit
				// two levels inside that element.
				Element eventElement = region.getElement().getParentElement().getParentElement();
				proxy = new DragProxy(eventElement, "calitem-proxy", event);
				proxy.show();
			}
			else
				proxy.position(event);
		}
		
		/**
		 * Used after a real drop and after a drag with no drag-over; cancelAndReset is used when
		 * the drop goes nowhere.
		 */
		private final void hideAndReset() {
			if (proxy != null)
				proxy.hide();
			reset();
		}
		
		private final void cancelAndReset() {
			if (proxy != null)
				proxy.cancel();
			reset();
		}

		/**
		 * The highlight is removed before currentDay is cleared; the other order would leave the
		 * "cal-drag-over" class on that day. Clearing proxy makes the next drag build a fresh one.
		 */
		private final void reset() {
			toggleHover(currentDay, false);
			wasDragOver = false;
			currentDay = null;
			proxy = null;
		}

		/**
		 * Moves the drag-over highlight to the new day.
		 * @param newDay The new day.
		 */
		private final void updateCurrentDay(GenericRegion newDay) {
			// The old highlight is removed only when the day changes. Staying over the same day
			// only re-adds the class.
			if (currentDay != null && !currentDay.equals(newDay))
				toggleHover(currentDay, false);
			toggleHover(newDay, true);
			currentDay = newDay;
		}
		
		private final void toggleHover(GenericRegion region, boolean on) {
			if (region != null)
				ElementPanel.toggleStyleName(region.getElement(), "cal-drag-over", on);
		}
	}

	/**
	 * Scans the region manager's current regions in order and returns the first generic region
	 * whose key is "day", or null if there is none.
	 */
	private static final GenericRegion getCurrentDay(DragRegionEvent<EventRegion> event) {
		
		ArrayList<Region> regions = event.getRegionManager().getCurrentRegions();
			
		for (Region r : regions) {
			
			final GenericRegion newday = r.isGenericRegion();
			if (newday != null) {
				String key = newday.getKey();
				if (key.equals("day"))
					return newday;
			}
		}
		return null;
	}
	
	/**
	 * An inner, non-static class, so that render can call showEventDialog on this manager, which
	 * stores the box.
	 */
	private final class EventDetailsGetCallback extends GetCallback {
		
		private final TargetInfo targetInfo;
		
		private EventDetailsGetCallback(TargetInfo targetInfo) {
			this.targetInfo = targetInfo;
		}

		@Override
		public final void render(ViewRequest request, ViewData result) {
			ArrayList<ViewContent> children = result.getContent();
			// The dialog is built from the first content child only. With empty content, an alert
			// appears and no dialog is shown.
			if (children.isEmpty())
				Window.alert("The server did not send a valid response.");
			else
				showEventDialog(targetInfo, (ViewData)children.get(0));
		}
	}

	public final void showEventDetails(TargetInfo targetInfo) {
		// The fqid is appended to the details view path exactly as given.
		ViewEngine.get("/cal_details_&fqid=" + targetInfo.getFqid(), new EventDetailsGetCallback(targetInfo));
	}
	
	private final void showEventDetails(EventRegion region) {
		showEventDetails(new EventRegionTargetInfo(region));
	}
	
	private final void showEventDialog(TargetInfo targetInfo, ViewData data) {
		// The box is stored before the load event fires, so a navigation start triggered by a
		// listener can already hide it.
		box = createEventDialogMessageBox(targetInfo, data).showModal();
		fireLoadEvent(box, targetInfo);
	}
	
	private final TractionMessageBox.Builder createEventDialogMessageBox(TargetInfo targetInfo, ViewData data) {
		
		final String title = data.getProperty("title", i18n.core.Details());
		final String message = data.getOutput();
		
		final String styleName = data.getProperty("class", "cal-details-dialog");
		final String formName = data.getProperty("form");

		// Without a form there is no Edit button.
		final int openButton, editButton, doneButton;
		final String[] buttons;
		// Button indexes are as follows. Without a form, Open is 0 and Done is 1, and editButton
		// is -2 so that no click index matches it. With a form, Open is 0, Edit is 1 and Done is
		// 2.
		if (formName == null) {
			buttons = new String[] { i18n.core.Open(), i18n.core.Done() };
			openButton = 0;
			editButton = -2;
			doneButton = 1;
		} else {
			buttons = new String[] { i18n.core.Open(), i18n.core.Edit(), i18n.core.Done() };
			openButton = 0;
			editButton = 1;
			doneButton = 2;
		}
		
		final String[] links;
		final int copyButton;
		final boolean copyButtonUseCopyAction;
		
		// The Copy link's index is set to buttons.length: 2 without a form, 3 with one. When
		// copying is unsupported, the index is -2, which matches no click.
		if (ParseProperty.asBoolean(data, "supports_copy", false)) {
			links = new String[] { i18n.core.Copy() };
			copyButton = buttons.length;
			copyButtonUseCopyAction = ParseProperty.asBoolean(data, "copy_use_copy_action", false);
		}
		else {
			links = new String[] {};
			copyButton = -2;
			copyButtonUseCopyAction = false;
		}

		// esc(doneButton) gives Escape the same index as Done, which in the handler only clears
		// box.
		return TractionMessageBox.create(true)
				.titleHtml(title)
				.msg(message)
				.buttons(buttons, links, -1)
				.esc(doneButton)
				.styleName(styleName)
				.handler(new EventDialogMessageBoxClickHandler(targetInfo, formName, openButton, editButton, copyButton, copyButtonUseCopyAction));
	}
	
	/**
	 * An instance inner class, so it implements the handler interface
	 * required by TractionMessageBox and still has access to CalendarManager.
	 */
	private final class EventDialogMessageBoxClickHandler implements TractionMessageBox.Handler {

		/**
		 * Indexes from createEventDialogMessageBox that the click handler compares with the index
		 * of the clicked button.
		 */
		private final TargetInfo targetInfo;
		private final String formName;
		private final int editButton, copyButton, openButton;
		private final boolean copyButtonUseCopyAction;
		
		private EventDialogMessageBoxClickHandler(TargetInfo targetInfo, String formName, int openButton, int editButton, int copyButton, boolean copyButtonUseCopyAction) {
			this.targetInfo = targetInfo;
			this.formName = formName;
			this.openButton = openButton;
			this.editButton = editButton;
			this.copyButton = copyButton;
			this.copyButtonUseCopyAction = copyButtonUseCopyAction;
		}

		@Override
		public final boolean onClick(TractionMessageBox msgbox, int buttonIndex) {
			// Cleared on every click, so a later navigation start does not act on a closed dialog.
			// The method returns true for every button.
			box = null;

			// Edit and Copy both open EntryFormDialog with the fqid, the form name and the same
			// dialog name. Copy uses forCopy when copy_use_copy_action was true and forCreate
			// otherwise. Done matches no branch.
			if (buttonIndex == this.editButton) {
				EntryFormDialog.forEdit(targetInfo.getFqid(), formName,
						"calendar_event_details_dialog",
						targetInfo.getOnSaveForEdit()).render();
			} else if (buttonIndex == this.copyButton) {
				if (this.copyButtonUseCopyAction)
					EntryFormDialog.forCopy(targetInfo.getFqid(), formName,
							"calendar_event_details_dialog",
							targetInfo.getOnSaveForCopy()).render();
				else
					EntryFormDialog.forCreate(targetInfo.getFqid(), formName,
							"calendar_event_details_dialog",
							targetInfo.getOnSaveForCopy()).render();
			} else if (buttonIndex == this.openButton) {
				// For region targets, this navigates to the href of the region's first anchor.
				ViewEngine.navigate(targetInfo.getDestinationForOpen());
			}
			return true;
		}
	}
}
