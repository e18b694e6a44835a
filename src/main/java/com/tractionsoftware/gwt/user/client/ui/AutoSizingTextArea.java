package com.tractionsoftware.gwt.user.client.ui;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style.Overflow;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Widget;

/**
 * A text area that grows and shrinks with its content, so that all of the text shows without a
 * scroll bar. The height follows the content on each key stroke and on {@link #sync()}.
 */
public class AutoSizingTextArea extends Composite implements HasText, Focusable {

    private final TextAreaWithSelection textArea;

    public AutoSizingTextArea() {
        this(new TextAreaWithSelection());
    }

    public AutoSizingTextArea(TextAreaWithSelection textArea) {
        this.textArea = textArea;
        initWidget(textArea);
        setStyleName("tractionAutoSizingTextArea");
        textArea.getElement().getStyle().setOverflow(Overflow.HIDDEN);
        textArea.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                sync();
            }
        });
        textArea.addValueChangeHandler(new ValueChangeHandler<String>() {
            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                sync();
            }
        });
    }

    /** The wrapped text area (a {@link TextAreaWithSelection}). */
    @Override
    public Widget getWidget() {
        return super.getWidget();
    }

    /** Sets the height so that all of the current text shows. */
    public void sync() {
        final com.google.gwt.dom.client.Style style = this.textArea.getElement().getStyle();
        style.setHeight(0, Unit.PX);
        final int needed = this.textArea.getElement().getScrollHeight();
        style.setHeight(needed, Unit.PX);
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                sync();
            }
        });
    }

    @Override
    public String getText() {
        return this.textArea.getText();
    }

    @Override
    public void setText(String text) {
        this.textArea.setText(text);
        if (isAttached()) {
            sync();
        }
    }

    @Override
    public int getTabIndex() {
        return this.textArea.getTabIndex();
    }

    @Override
    public void setTabIndex(int index) {
        this.textArea.setTabIndex(index);
    }

    @Override
    public void setAccessKey(char key) {
        this.textArea.setAccessKey(key);
    }

    @Override
    public void setFocus(boolean focused) {
        this.textArea.setFocus(focused);
    }
}
