package com.bralatix.gwt.regions.client.event;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.GwtEvent;

/**
 * This is a gwt region event - it's an intermediary to a native js event
 * that exposes the native state info of the wrapped region event.
 */
public final class BroadcastRegionEvent extends GwtEvent<BroadcastRegionEventHandler> {
	/**
	 * One shared type for all broadcasts, independent of region type.
	 */
	private final static GwtEvent.Type<BroadcastRegionEventHandler> TYPE = new GwtEvent.Type<BroadcastRegionEventHandler>();
	public static final GwtEvent.Type<BroadcastRegionEventHandler> getType() {
		return TYPE;
	}

	private final RegionEvent<?, ?, ?> regionEvent;
	
	public BroadcastRegionEvent(RegionEvent<?, ?, ?> regionEvent) {
		this.regionEvent = regionEvent;
	}

	@Override
	public final GwtEvent.Type<BroadcastRegionEventHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected final void dispatch(final BroadcastRegionEventHandler handler) {
		handler.onBroadcastRegionEvent(this);
	}
	public final RegionEvent<?, ?, ?> getRegionEvent() {
		return regionEvent;
	}
	
	public final NativeEvent getSourceEvent() {
		return regionEvent.getEvent();
	}
	
	public final EventTarget getEventTarget() {
		return getSourceEvent().getEventTarget();
	}
	
	/**
	 * Builds a plain JavaScript object describing the event, its target, region, file, position,
	 * history token and column for external listeners.
	 */
	public final JavaScriptObject getNativeState() {
		final NativeEvent sourceEvent = getSourceEvent();
		return getNativeStateImpl(
				sourceEvent.getType(), 
				regionEvent.getType(),
				(Element) sourceEvent.getEventTarget().cast(),
				regionEvent.getRegion().getRegionData().asNative());
	}
	
	/**
	 * Relies on the page globals Rtv, History and jQuery, and on the target lying inside a region
	 * with a result table.
	 */
	private static final native JavaScriptObject getNativeStateImpl(String eventType, String regionEventType,
			Element target, JavaScriptObject regionData) /*-{
		var element = $wnd.$(target);
		var region = $wnd.Rtv.region(element, false);
		var regionInstance = $wnd.Rtv.instance(region);
		var regionId = regionInstance.regionId;
		var panel = regionInstance.getResultTable().component;
		var svc = panel.getViewerSelectionComponent();

		var ret = {};
		ret.service = panel.service;
		var tractionId = $wnd.Rtv.getTractionId(element);
		if (tractionId) {
			ret.tractionId = tractionId;
			ret.project = $wnd.getProjectFromTractionId(tractionId);
		}
		$wnd.getRegionTypeCapitalized(element, regionId) + "GUI";
		var regionDataJs = regionData; var guiField =
			$wnd.getRegionTypeCapitalized(element, regionId, regionDataJs, true); ret[guiField]
			= eventType;
		ret.file = $wnd.Rtv.fileName(element);
		ret.target = target; ret.regionId = regionId;
		ret.position = svc.getPosition();
		ret.currentToken = $wnd.History.getToken();
		ret.client = $wnd.Rtv.client;
		ret.startEvent = panel.service.getStartEventType();
		ret.regionEventType = regionEventType;
		ret.regionData = regionDataJs;
		
		var fileHandler = panel.fileHandler;
		var columnName = fileHandler.getColumnName(regionId);
		ret.columnName = columnName;
		ret.columnIndex = fileHandler.getColumnNames().indexOf(columnName);
		
		return ret;
	}-*/;
}
