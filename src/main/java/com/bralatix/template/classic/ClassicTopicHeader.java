/*
 * Builds the topic view's HTML title and header title from the label names in the request URL.
 * Each label is named within the current project, the names are joined with commas, and the
 * optional configured modifier is added at the end. The HTML title leads with the project name,
 * while the header title wraps the labels in a topicheader span.
 */
package com.bralatix.template.classic;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.Set;

@Deprecated
public class ClassicTopicHeader extends ClassicHeader {
    
    public static final String TITLE_MODIFIER = "titlemod";
    
    /**
     * Read once per instance from the view configuration under titlemod; when the property is
     * absent this is null and nothing is appended.
     */
    private final String titleModifer_ = viewConfig().getProperty(TITLE_MODIFIER);
    
    public ClassicTopicHeader(final ViewAssembly assembly) {
        super(assembly);
    }
    
    @Override
    public String getHtmlTitle() {
        final Project curproj = jreq.getProject();
        final StringBuilder title = new StringBuilder(curproj.getName());
        final Set<? extends LabelName> labelNames = context.getUrl().getLabelNames();
        
        if (!labelNames.isEmpty()) {
            title.append(' ');
            // Labels are joined with ", ", so labels a and b in project P give "P a, b" before any
            // modifier.
            StringUtil.getNullSkippingJoiner(", ")
                      .appendTo(title, labelNames.stream()
                                                 .map(labelName -> labelName.getName(curproj))
                                                 .iterator()
                                                 );
        }
        if (titleModifer_ != null) {
            title.append(" ").append(titleModifer_);
        }
        
        return title.toString();
    }
    
    @Override
    public String getViewTitle() {
        final Project curproj = jreq.getProject();
        StringBuilder title = new StringBuilder("<span class=\"topicheader\">");
        Set<? extends LabelName> labelNames = context.getUrl().getLabelNames();
        
        if (!labelNames.isEmpty()) {
            // Unlike the HTML title, no project name comes before the labels here, so the span
            // text begins with a space.
            title.append(' ');
            
            StringUtil.getNullSkippingJoiner(", ").appendTo(title,
                labelNames.stream().map(labelName -> labelName.getName(curproj))
                          .iterator());
        }
        if (titleModifer_ != null) {
            title.append(" ").append(titleModifer_);
        }
        title.append("</span>");
        
        return title.toString();
    }
    
    /**
     * Returns the label's name in the project, followed by an inline image tag sized from its icon
     * when the label has one.
     */
    private final String labelWithIcon(final LabelName l, final Project curproj) {
        String ret = l.getName(curproj);
        
        Icon icon = l.getIcon(context.getDefaultJournalRequest());
        if (icon != null) {
            ret += "&nbsp;<img src=\"" + icon.getImageURL(urlgen) + "\" alt=\"\"" + " "
                        + icon.getWidthHTML() + " " + icon.getHeightHTML() + " border=0>";
        } // END: if icon != null
        
        return ret;
    } // END: private final String labelWithIcon(LabelName l, Project curproj)
}
