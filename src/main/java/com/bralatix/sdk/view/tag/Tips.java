/*
 * Loops over the tips of one type from the view factory, exposing each to the child content in a
 * child scope and flagging one random tip as selected. Skip is applied to both the count and the
 * iterator, so the selected index counts positions after skipping.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.view.Tip;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * loops over the tips of the given type, exposing each one as current.Tip
 * and marking one randomly chosen tip in the tip.selected variable
 */
public class Tips
		extends LoopTag {

	/**
	 * the type of tips to display
	 */
	public static final String ATTR_TYPE = "type";

	/**
	 * Shared by every evaluation of this tag instance to pick the selected tip.
	 */
	private final Random random = new Random();

	private static final void setCurrentTip(Scope scope, Tip tip, boolean selected) {
		scope.setVariable("current.Tip", tip);
		SimpleProperties.saveBoolean(scope, "tip.selected", selected);
	}

	public Tips(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		int loopcounter = 0;
		Scope s = scope.create(this);
		List<Tip> tips = ServerConfiguration.getInstance().getViewFactory()
				.getTips(getAttributeValue(ATTR_TYPE, scope));
		// With 10 tips and skip 3 this gives 7; a skip at or above the list size leaves only the
		// none branch to run.
		int tipCount = getTipCount(scope, tips);
		if (tipCount > 0) {
			int max = getMaxAttribute(scope);
			// Bounded by both the remaining count and max: with 7 tips left and max 5, one of the
			// first five shown tips is selected.
			int selected = random.nextInt(Math.min(tipCount, max));
			Iterator<Tip> iter = tips.iterator();
			applySkipAttribute(scope, iter);
			while (iter.hasNext()) {
				setCurrentTip(s, iter.next(), loopcounter == selected);
				if (shouldContinueLoop(loopcounter++, iter, s, max)) {
					evalChildren(s, out);
				} else {
					break;
				}
			}
		}
		evalNones(loopcounter, s, out);
	}

	private final int getTipCount(Scope scope, List<Tip> tips) {
		if (CollectionsUtil.isNullOrEmpty(tips)) {
			return 0;
		}
		return tips.size() - getSkipAttribute(scope);
	}

}
