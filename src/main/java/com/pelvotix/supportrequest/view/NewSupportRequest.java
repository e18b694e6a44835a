/*
 * A new-article action for support requests that hides the tool when getPostProject finds no space
 * to post in. Otherwise it directs the new entry to that space by putting its id into the GWT
 * action properties as projid.
 */
package com.pelvotix.supportrequest.view;

import com.pelvotix.supportrequest.SupportRequestUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.NewArticle;

public final class NewSupportRequest extends NewArticle {

    public NewSupportRequest(Configuration config) {
        super(config);
    }

    public ViewActionDisplay createActionDisplay(Context context) {
        return new Display(context);
    }

    private class Display extends NewArticleDisplay {
        private Display(Context context) {
            super(context);
        }

        @Override
        public final int showToolMode() {
        	Project targetProject = SupportRequestUtil.getPostProject(context);
        	
        	// No space to post to: hide the tool
        	if (targetProject == null) {
        		return 0;
        	}
        	
            return super.showToolMode();
        }
        
        protected final void modifyNormalGwtActionProperties(GetPutProperty normalProps) {
            setPMEntryTagDefaults(normalProps);

            // getPostProject is evaluated again rather than reused. proj.getId() needs a non-null
            // result, and showToolMode hides the tool whenever the result is null.
            Project proj = SupportRequestUtil.getPostProject(context);
            
            normalProps.putIntProperty("projid", proj.getId());
        }
    }
}
