/*
 * Base for portlet pages: at construction it keeps the skin as skinModern when it is a SkinModern
 * and caches the request's project. It hides the send, print and collect options, and offers
 * collect-newspage only when the shared data has registered items.
 */
package com.bralatix.template.modern;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.skin.SkinModern;
import com.bralatix.sdk.view.ViewAssembly;

@Deprecated
public class ModernPortletContainer extends ModernEntry {
  
  protected Project curproj;

	public ModernPortletContainer(ViewAssembly asm) {
		super(asm);
		if (skin() instanceof SkinModern skinMod) {
      skinModern = skinMod;
		}
    curproj = jreq.getProject();
	}

	@Override
	public boolean showSendPage() {
		return false;
	}

	@Override
	public boolean showPrintOption() {
		return false;
	}

	@Override
	public boolean showCollectOption() {
		return false;
	}

	@Override
	public boolean showCollectNewspageOption() {
		return context.getSharedData().getNumRegistered() > 0;
	}

}
