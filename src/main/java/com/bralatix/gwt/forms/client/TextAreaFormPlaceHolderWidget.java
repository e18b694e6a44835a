/*
 * Defers insertion of a placeholder text area until the target element exists in the page. When
 * the text area is focused, it hides itself and renders the nested HtmlForm view in its place. The
 * static render schedules an insertion task and returns immediately. The task finds the element
 * named by the view's "-id" property and swaps in a new widget. Only when that succeeds does it
 * fire a DOMChangeEvent. If the form view has no "-id", the widget's constructor assigns a fresh
 * id and builds the matching div, so the later form render has a target element.
 */
package com.bralatix.gwt.forms.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextArea;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.event.DOMChangeEvent;
import com.bralatix.gwt.view.client.rpc.ViewData;

/** 
 * When an HTML Form is given in place of a TextArea,
 * and the TextArea has not been focused, render a 
 * simple text area and, when focused, replace it with
 * the form.
 */
public final class TextAreaFormPlaceHolderWidget extends Composite {


    /**
     * Runs as a deferred command, so the element named by "-id" is looked up only after the
     * current event loop has finished updating the DOM.
     */
    private static final class TextAreaFormPlaceHolderWidgetInsertionTask implements Scheduler.ScheduledCommand {

        private final ViewData view;

        private TextAreaFormPlaceHolderWidgetInsertionTask(final ViewData view) {
            this.view=view;
        }

        @Override public final void execute() {
            if (tryToInsertWidget()) {
                Global.events.fireEvent(new DOMChangeEvent());
            }
        }

        /**
         * Returns false without inserting anything when the view has no "-id", when no element has
         * that id, or when building or inserting the widget throws; a thrown exception is logged,
         * not propagated.
         */
        private final boolean tryToInsertWidget() {
            final String id=view.getProperty("-id");
            if (id==null) return false;
            final Element element=DOM.getElementById(id);
            if (element==null) return false;
            final ViewData htmlFormViewData=view.getChildByName("HtmlForm");
            try {
                // "..." is the placeholder text used when the view sets no "placeholder_text"
                // property.
                final TextAreaFormPlaceHolderWidget widget=new TextAreaFormPlaceHolderWidget(view.getProperty("placeholder_text","..."),htmlFormViewData);
 GwtUtil.consoleInfo("inserted TextAreaFormPlaceHolderWidget "+widget);
                final ExtendedHTMLPanel elementPanel=ExtendedHTMLPanel.get(element);
                // Replaces the found element with the widget, so the widget sits exactly where the
                // server-rendered markup put the element.
                elementPanel.addAndReplaceElement(widget,element);
                return true;
            }
            catch (Exception e) {
                GwtUtil.logError(e,"Failed to insert textarea form place-holder");
                return false;
            }
        }
    }

    /**
     * Always returns null because the widget is created later by the deferred task; callers must
     * not use the return value to reach the widget.
     */
    public static final TextAreaFormPlaceHolderWidget render(final ViewData view) {
        Scheduler.get().scheduleDeferred(new TextAreaFormPlaceHolderWidgetInsertionTask(view));
        return null;
    }

    private final TextArea textArea;
    private final HandlerRegistration registration;
    private final ViewData htmlFormViewData;

    private final FocusHandler textAreaFocusHandler=new FocusHandler() {
        @Override public final void onFocus(final FocusEvent event) {
            onFocusTextArea();
        }
    };

    private TextAreaFormPlaceHolderWidget(final String placeHolderText,final ViewData htmlFormViewData) {
        textArea=new TextArea();
        this.htmlFormViewData=htmlFormViewData;
        // The placeholder text is set as an attribute as-is; attributes need no HTML encoding.
        textArea.getElement().setAttribute("placeholder",placeHolderText);
        textArea.getElement().getStyle().setWidth(100.0,Style.Unit.PCT);
        registration=textArea.addFocusHandler(textAreaFocusHandler);
        initWidget(textArea);
        // The form view needs an "-id" naming an existing element, the same lookup this class
        // makes for its own target. So when that id is missing, a unique id is written into the
        // form view data, and a wrapper div holding a div with that id is built.
        if (htmlFormViewData.getProperty("-id")==null) {
            final Element div=DOM.createDiv();
            final String replaceDivId=DOM.createUniqueId();
            final Element replaceDiv=DOM.createDiv();
            replaceDiv.setId(replaceDivId);
            div.appendChild(replaceDiv);
            htmlFormViewData.putProperty("-id",replaceDivId);
            // Deferred because the widget has no parent element until the insertion task has
            // placed it in the DOM, which happens after this constructor returns.
            Scheduler.get().scheduleDeferred(()->{
                getElement().getParentElement().appendChild(div);
            });
        }
    }

    /**
     * Removes the focus handler, then calls the superclass onDetach.
     */
    @Override public final void onDetach() {
        registration.removeHandler();
        super.onDetach();
    }

    /**
     * Hides the text area instead of removing it, then renders the form view found by the view
     * data's name into the element named by its "-id".
     */
    private final void onFocusTextArea() {
        textArea.setVisible(false);
        ViewEngine.views.get(htmlFormViewData.getName()).render(null,htmlFormViewData,null);
    }
}
