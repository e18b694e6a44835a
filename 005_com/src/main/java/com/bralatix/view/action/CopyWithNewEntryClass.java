/*
 * Variant of the Copy action that creates the copy in an entry class found from the context rather
 * than the source entry's own class. Display and Handler both take the class from the outer
 * getEntryClass(context) overload, and the Display fixes the onsave action to "rv".
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.view.ViewActionDisplay;

public class CopyWithNewEntryClass extends Copy {
    public static final String FIELD_NAME_CONVERSION_TARGETS = "convert_articles_to_entryclass_checklist";

    protected class Display extends Copy.Display {
        protected Display() {

        }

        /**
         * Ignores the entry argument, so the window URL, GWT form factory and window settings all
         * follow the context-derived class.
         */
        protected EntryClass getEntryClass(Entry entry) {
            return CopyWithNewEntryClass.this.getEntryClass(context);
        }

        /**
         * Always "rv", whatever "onsave" parameter the URL carries.
         */
        protected String getOnSaveAction() {
            return "rv";
        }
    }

    protected class Handler extends Copy.Handler {
        protected Handler() {
        }

        protected TractionUrl getUrl(final Entry entry) {
            final TractionUrl url = Copy.getCreateWithTemplateUrl(entry);
            // the template URL uses the entry's own entry class; switch it to the target entry class.
            final EntryClass entryClass = CopyWithNewEntryClass.this.getEntryClass(this.context);
            url.setType(entryClass.getNewEntryViewType(this.context));
            EditFormParser.setEntryClass(url, entryClass);
            return url;
        }
    }

    public ViewActionDisplay createActionDisplay() {
        return new Display();
    }

    public Handler createActionHandler() {
        return new Handler();
    }
}
