/*
 * Decides when a touch counts as a click, and swallows the clicks that follow it. Calls run in
 * order: onTouchStart records the first touch and its target, onTouchMove cancels once the finger
 * drifts, and shouldConvertTouchEnd approves only the same target within range and always clears
 * the state. An approved start point is kept briefly, and shouldHandleOnClick rejects clicks near
 * it.
 */
package com.bralatix.gwt.regions.client;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.bralatix.gwt.traction.client.util.Rect;

import java.util.ArrayList;

/**
 * Converter from touch events to click events; clicks following a converted
 * touch near the same point are ignored for a short time.
 */
final class RegionTouch2ClickConverter {
	/**
	 * Per-axis pixel limit on finger drift before a touch stops counting as a tap.
	 */
	private final static int TOUCH_MOVE_RADIUS = 10;
	/**
	 * Clicks within this many pixels on each axis of an approved start point are swallowed.
	 */
	private final static int IGNORE_CLICK_RADIUS = 25;
	/**
	 * How long each approved start point stays in ignoreClickPoints.
	 */
	private final static int IGNORE_CLICK_DELAY_MILLIS = 250;

	private final ArrayList<Rect> ignoreClickPoints = new ArrayList<Rect>();
	private Rect start;
	private Element target;
	public RegionTouch2ClickConverter() {
		reset();
	}
	public void onTouchStart(final Event event) {
		final Element touchStartTarget = DOM.eventGetTarget(event);
		if (!isTargetInput(touchStartTarget)) {
			start = getTouchPoint(event);
			target = touchStartTarget;
		}
	}
	public void onTouchMove(final Event event) {
		if (isLive() && !isInsideMoveRadius(event)) {
			reset();
		}
	}
	public boolean shouldConvertTouchEnd(final Event event) {
		final boolean ret = isLive() && isSameTarget(event) && isInsideMoveRadius(event);
		if (ret) {
			addPointToIgnore();
		}
		// The reset runs whether or not the touch converts, so each touch sequence is judged once.
		reset(); // reset live state
		return ret;
	}
	public boolean shouldHandleOnClick(final Event event) {
		for (final Rect rect: ignoreClickPoints) {
			if (isInsideClickRadius(event, rect)) {
				event.stopPropagation();
				if (isClickOnRegion(event)) {
					event.preventDefault();
				}
				return false;
			}
		}
		return true;
	}
	private boolean isClickOnRegion(final Event event) {
		final Element target = DOM.eventGetTarget(event);
		return Region.isRegion(target);
	}
	private void reset() {
		start = null;
		target = null;
	}
	private boolean isTargetInput(final Element touchStartTarget) {
		final String tagName = touchStartTarget.getTagName();
		return "input".equalsIgnoreCase(tagName) || "textarea".equalsIgnoreCase(tagName);
	}
	private boolean isLive() {
		return (start != null) && (target != null);
	}
	private Rect getTouchPoint(final Event event) {
		Rect ret = null;
		final JsArray<Touch> touches = event.getTouches();
		if (touches != null && touches.length() > 0) {
			final Touch touch = touches.get(0);
			ret = new Rect(touch.getClientX(), touch.getClientY(), 0, 0);
		}
		return ret;
	}
	private boolean isSameTarget(final Event event) {
		return target.equals(DOM.eventGetTarget(event));
	}
	/**
	 * Returns true when the event lists no touches, as on touchend after the finger lifts. The
	 * test is square: a move of (8, 9) stays inside, while (11, 0) resets.
	 */
	private boolean isInsideMoveRadius(final Event event) {
		Rect point = getTouchPoint(event);
		return (point==null) ||
				((Math.abs(point.x - start.x) <= TOUCH_MOVE_RADIUS)
						&&(Math.abs(point.y - start.y) <= TOUCH_MOVE_RADIUS));
	}
	private boolean isInsideClickRadius(final Event event, final Rect point) {
		return ((Math.abs(point.x - event.getClientX()) <= IGNORE_CLICK_RADIUS)
				&&(Math.abs(point.y - event.getClientY()) <= IGNORE_CLICK_RADIUS));
	}

	/**
	 * Each added point schedules its own removal of index 0, and all use the same delay, so points
	 * leave oldest first.
	 */
	private void addPointToIgnore() {
		ignoreClickPoints.add(start);
		new Timer() {
			@Override
			public void run() {
				ignoreClickPoints.remove(0);
			}
		}.schedule(IGNORE_CLICK_DELAY_MILLIS);
	}
}
