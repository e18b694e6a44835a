package com.bralatix.view;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Iterator;
import java.util.SequencedSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides a default title for any pages where the url has
 * a set of labels on it.
 */
public class TopicTitles extends TitleProvider {

    /**
     * Soft character limits for the visible label text. One more label may push past them before
     * truncating.
     */
    public final static int MAX_HTML_TITLE = 70;
    
    public final static int MAX_PAGE_TITLE = 38;

    ////////////////////////////////////////////////////////////

    // the current project and label names
    private final Project curproj_;
    private final SequencedSet<? extends LabelName> labels_;

    ///////////////////////////////////////////////////////////

    public TopicTitles(ViewAssembly view) {
        super(view);

        curproj_ = this.getMainJournalRequest().getProject();
        // Labels are read once from the URL at construction, in URL order.
        labels_ = context.getUrl().getUnexpandedLabelNames();
    }

    /**
     * The section title is the list of topic names
     */
    @Override
    public String getSectionTitle() {
        return this.get_title(MAX_HTML_TITLE, ", ", false);
    }

    @Override
    public String getHtmlTitle() {
        String ret = this.get_title(MAX_HTML_TITLE, ", ", false);

        if (curproj_ != null) {
            // The project name is prepended only to the HTML title, not to the section title.
            ret = curproj_.getName() + " > " + ret;
        }

        return ret;
    }

    /**
     * For the page title, just show the topic names.
     */
    @Override
    public String getPageTitle() {
        return this.get_title(MAX_PAGE_TITLE, ", ", false);
    }

    public String getTopicSuffix() {
        return ""; /* nothing to append */
    }

    ////////////////////////////////////////

    private String get_title(int maxchars, String sep, boolean showIcon) {
        int titleLength = 0;
        StringBuilder title = new StringBuilder();

        // Null or empty labels give only the suffix, or "" with no suffix.
        if (!CollectionsUtil.isNullOrEmpty(labels_)) {
            Iterator<? extends LabelName> iter = labels_.iterator();

            // always add the first
            titleLength += add_label("", iter.next(), showIcon, title);

            // add the rest only if you haven't exceeded
            while (iter.hasNext()) {
                titleLength += add_label(sep, iter.next(), showIcon, title);

                // if you have more, but have gone over, then add an ellipsis
                if ((titleLength > maxchars) && iter.hasNext()) {
                    title.append(sep);
                    title.append("... ");

                    break;
                }
            }
        }

        String suffix = getTopicSuffix();

        // A blank suffix adds nothing, so the base class title gets no trailing space.
        if (StringUtils.isNotBlank(suffix)) {
            title.append(' ').append(suffix);
        }

        return title.toString();
    }

    @Override
    public String getPageTitle(String format) {
        // In "html" format label icons are included as img tags.
        return get_title(MAX_HTML_TITLE, ", ", "html".equals(format));
    }

    private int add_label(String sep, LabelName label, boolean showIcon, StringBuilder sb) {
        String name = label.getDisplayName(this.context.getDefaultJournalRequest());

        // A label with no display name adds no text or separator and counts 0, so the next label's
        // separator follows directly.
        if (name == null) {
            Debug.logWarning("TopicTitles: No label display name for label name " + label);
            return 0; // treat it like it wasn't there
        }

        sb.append(sep);
        sb.append(name);

        if (showIcon) {
            Icon icon = label.getIcon(this.context.getDefaultJournalRequest());

            if (icon != null) {
                sb.append("<img src=\"");
                sb.append(icon.getImageURL(this.context.getUrl().getUrlGenerator()));
                sb.append('"');
                sb.append(icon.getWidthHTML());
                sb.append(icon.getHeightHTML());
                sb.append(">");
            }
        }

        // only the visible text counts toward the length
        return sep.length() + name.length();
    }

    @Override
    public String getPageDescription(String format) {

        // A description is given only for exactly one label.
        if (CollectionsUtil.size(labels_) == 1) {
            return labels_.getFirst().getDescription(this.context.getDefaultJournalRequest());
        }

        return null;
    }

}
