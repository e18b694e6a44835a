/*
 * Wraps a native event as a drag on a region, carrying a caller-supplied int drag state, and
 * dispatches it to DragRegionHandler.onDrag. It also reports the cursor position.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;
import com.bralatix.gwt.traction.client.util.Geometry;

public class DragRegionEvent<T extends Region> extends RegionEvent<NativeEvent, T, DragRegionHandler<T>> {

	/**
	 * Values for dragState; the constructor stores any int it is given without checking it against
	 * these.
	 */
	public static final class State {
		public static final int DragStart = 0;
		public static final int DragOver = 1;
		public static final int Drop = 2;
	}
	/**
	 * Numeric operation codes, in which Both equals Move | Copy.
	 */
	public static final class Operation {
		public static final int None = 0;
		public static final int Move = 1;
		public static final int Copy = 2;
		public static final int Both = 3;
	}

	private int dragState;

	public DragRegionEvent(NativeEvent event, int dragState, T region, RegionManager manager) {
		super(event, region, manager);
		this.dragState = dragState;
	}

	@Override
	public GwtEvent.Type<DragRegionHandler<T>> getAssociatedType() {
		return region.getEvents().DRAG;
	}

	@Override
	protected void dispatch(DragRegionHandler<T> handler) {
		handler.onDrag(this);
	}

	@Override
	public String getType() {
		return "drag";
	}
	
	public int getDragState() {
		return dragState;
	}

	/**
	 * Builds a new array on each call, with x at index 0 and y at index 1, read through Geometry
	 * from the wrapped event.
	 */
	public int[] getCursorPosition() {
		return new int[]{Geometry.getEventX(event), Geometry.getEventY(event)};
	}
}
