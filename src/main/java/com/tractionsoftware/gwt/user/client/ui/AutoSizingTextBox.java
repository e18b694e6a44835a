package com.tractionsoftware.gwt.user.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style.Position;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.dom.client.Style.Visibility;
import com.google.gwt.event.dom.client.HasKeyUpHandlers;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

/**
 * Wraps a one-line text widget and sets its width to that of its text, but never below a minimum
 * width in pixels. The width is measured with a hidden element that copies the text.
 *
 * @param <W> the wrapped widget
 */
public class AutoSizingTextBox<W extends Widget & HasText & Focusable> extends Composite implements HasText, Focusable {

    private static final int DEFAULT_MIN_WIDTH = 20;

    private final W box;
    private final int minWidth;
    private final Element measure;

    /** Wraps a new TextBox with the default minimum width. */
    @SuppressWarnings("unchecked")
    public AutoSizingTextBox() {
        this((W) new TextBox(), DEFAULT_MIN_WIDTH);
    }

    public AutoSizingTextBox(W box, int minWidthPx) {
        this.box = box;
        this.minWidth = minWidthPx;
        initWidget(box);
        this.measure = Document.get().createSpanElement();
        this.measure.getStyle().setPosition(Position.ABSOLUTE);
        this.measure.getStyle().setVisibility(Visibility.HIDDEN);
        this.measure.getStyle().setProperty("whiteSpace", "pre");
        this.measure.getStyle().setLeft(-10000, Unit.PX);
        if (box instanceof HasKeyUpHandlers) {
            ((HasKeyUpHandlers) box).addKeyUpHandler(new KeyUpHandler() {
                @Override
                public void onKeyUp(KeyUpEvent event) {
                    sync();
                }
            });
        }
    }

    /** Sets the width to fit the current text. */
    public void sync() {
        if (!isAttached()) {
            return;
        }
        this.measure.setInnerText(this.box.getText() + "W");
        final int width = Math.max(this.minWidth, this.measure.getOffsetWidth());
        this.box.getElement().getStyle().setWidth(width, Unit.PX);
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        Document.get().getBody().appendChild(this.measure);
        sync();
    }

    @Override
    protected void onUnload() {
        this.measure.removeFromParent();
        super.onUnload();
    }

    @Override
    public String getText() {
        return this.box.getText();
    }

    @Override
    public void setText(String text) {
        this.box.setText(text);
        sync();
    }

    @Override
    public int getTabIndex() {
        return this.box.getTabIndex();
    }

    @Override
    public void setTabIndex(int index) {
        this.box.setTabIndex(index);
    }

    @Override
    public void setAccessKey(char key) {
        this.box.setAccessKey(key);
    }

    @Override
    public void setFocus(boolean focused) {
        this.box.setFocus(focused);
    }
}
