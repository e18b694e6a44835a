/*
 * Shows a dialog as a bubble beside a target element, with a separate Arrow popup pointing at it.
 * showAt records the target, measures the dialog and lets positionPopups place both popups from
 * the target's bounds and the current BubbleStyle. getDialogLeft may switch that style to the
 * opposite side when the dialog would leave the viewport, and later arrow calculations read the
 * switched style. A window resize handler, registered while shown and removed on hide or close,
 * re-runs showAt so the bubble follows its target.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.traction.client.util.Geometry;
import com.bralatix.gwt.traction.client.util.Rect;

public class BubbleDialogBox extends TractionDialogBox {
  
  /**
   * Left and TopLeft share one CSS class, as do Right and TopRight; the variants differ only in
   * how the dialog and arrow are placed vertically.
   */
  public static enum BubbleStyle {
    Top("dh dh-d"),
    Bottom("dh dh-u"), 
    Left("dh dh-r"), 
    TopLeft("dh dh-r"), 
    Right("dh dh-l"), 
    TopRight("dh dh-l");

    private String styleName;

    public String getStyleName() { return styleName; }

    BubbleStyle(String styleName) {
      this.styleName = styleName;
    }
  }

  public static final class Arrow extends PopupPanel {
    public Arrow(BubbleStyle style) {
      setBubbleStyle(style);
    }

    public void setBubbleStyle(BubbleStyle style) {
      setStyleName(style.getStyleName());
    }
  }

  public BubbleDialogBox(BubbleStyle style) {
    this(true, false, style);
  }

  /**
   * Defaults from the one-argument constructor are autoHide true and modal false.
   */
  public BubbleDialogBox(boolean autoHide, boolean modal, BubbleStyle style) {
    super(autoHide, modal);

    addStyleName("gwt-Proteus");

    setBubbleStyle(style);

    // This cleanup runs on every close, including closes that do not go through the no-arg hide()
    // override below, so the arrow and resize handler never outlive the dialog.
    addCloseHandler( new CloseHandler<PopupPanel>() {
      public void onClose(CloseEvent<PopupPanel> event) {
        if (arrow != null) arrow.hide();
        relativeToTarget = null;
        removeWindowResizeHandler();
      }
    });
  }

  private HandlerRegistration resizeHandler = null;
  private BubbleStyle style = BubbleStyle.Left;
  private Element relativeToTarget = null;
  private Element toggleSource = null;
  private Arrow arrow;

  /**
   * Creates the arrow on first use and restyles it afterwards, so the arrow always matches the
   * style that the positioning switches read.
   */
  public void setBubbleStyle(BubbleStyle style) {
    if (arrow == null) {
      arrow = new Arrow(style);
    }
    else {
      arrow.setBubbleStyle(style);
    }
    this.style = style;
  }

  public Element getBubbleTarget() {
    return relativeToTarget;
  }

  public void setBubbleTarget(Element target) {
    this.relativeToTarget = target;
  }

  /**
   * A second call from the same source while showing closes the bubble; any other call opens it at
   * the target and makes the source an auto-hide partner, so clicking the source does not
   * auto-hide the box before the toggle runs.
   */
  public void toggleAt(final Element relativeToTarget, Element toggleSource) {
    if (this.isShowing() && toggleSource == this.toggleSource) hide();
    else {
      addAutoHidePartner(toggleSource);
      showAt(relativeToTarget);
    }
    this.toggleSource = toggleSource;
  }
  
  public void showAt(final Element relativeToTarget) {
    if (arrow == null) setBubbleStyle(this.style);

    this.relativeToTarget = relativeToTarget;

    // Hidden and parked at the origin so the dialog is not seen at its old place while
    // setPopupPositionAndShow measures it and calls back with its size.
    setVisible(false);
    setPopupPosition(0,0);

    setPopupPositionAndShow(new PopupPanel.PositionCallback() {
      public void setPosition(int offsetWidth, int offsetHeight) {
        positionPopups(offsetWidth, offsetHeight);
      }
    });

    addWindowResizeHandler();
  }

  @Override
  public void hide() {
    super.hide();
    if (toggleSource != null) {
      removeAutoHidePartner(toggleSource);
      toggleSource = null;
    }
    relativeToTarget = null;
    removeWindowResizeHandler();
  }

  /**
   * Guarded by the null check, so repeated showAt calls, including those from resizes, register
   * only one handler.
   */
  protected void addWindowResizeHandler() {
    if (resizeHandler == null) {
      resizeHandler = Window.addResizeHandler(new ResizeHandler() {
        public void onResize(ResizeEvent event) {
          adjustPosition();
        }
      });
    }
  }

  protected void removeWindowResizeHandler() {
    if (resizeHandler != null) {
      resizeHandler.removeHandler();
      resizeHandler = null;
    }
  }

  public void adjustPosition() {
    if (relativeToTarget != null) showAt(relativeToTarget);
  }

  /**
   * Example for Left with target x=300 and a 200x80 dialog: left is 300-200-6=94, top is the
   * target's center Y minus 40, and the arrow left is 94+200-4=290. The arrow is shown through its
   * own callback so its measured height is known before its top is set.
   */
  protected void positionPopups(final int dialogWidth, final int dialogHeight) {
    final Rect targetBounds = Geometry.getBounds(relativeToTarget);
    final int dialogLeft = getDialogLeft(targetBounds, dialogWidth);
    final int dialogTop = getDialogTop(targetBounds, dialogHeight);

    setPopupPosition(dialogLeft, dialogTop);

    arrow.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
      public void setPosition(int offsetWidth, int offsetHeight) {
        final int arrowLeft = getArrowLeft(dialogLeft, dialogWidth);
        final int arrowTop = getArrowTop(targetBounds, offsetHeight);
        arrow.setPopupPosition(arrowLeft, arrowTop);
      }
    });

  }

  /**
   * Moves only the arrow when its horizontal spot is unchanged and its new span lies strictly
   * inside the dialog's top and bottom; otherwise it falls back to a full showAt.
   */
  public void adjustArrow() {
    if (relativeToTarget != null) {
      final Rect targetBounds = Geometry.getBounds(relativeToTarget);
      final int l = getPopupLeft();
      final int t = getPopupTop();
      final int w = getOffsetWidth();
      final int h = getOffsetHeight();
      final int b = t + h;

      final int arrowLeft = arrow.getPopupLeft();
      final int arrowHeight = arrow.getOffsetHeight();

      final int newArrowTop = getArrowTop(targetBounds, arrowHeight);
      final int newArrowBottom = newArrowTop + arrowHeight;

      final int newArrowLeft = getArrowLeft(l, w);

      if (newArrowLeft == arrowLeft && t < newArrowTop && newArrowBottom < b) {
        arrow.setPopupPosition(newArrowLeft, newArrowTop);
      }
      else {
        adjustPosition(); // need a full re-position
      }
    }
  }

  /**
   * Every style except Right and TopRight takes the left-side branch, Top and Bottom included.
   * Example: target x=100 and width 200 give 100-200-6=-106, so the style flips to Right (TopRight
   * for TopLeft) and the recursive call takes the right branch, which stops the recursion after
   * one level. If that placement passes the viewport width, the style flips back and the dialog is
   * pinned at x=0, so Top and Bottom can end up as Left or Right.
   */
  private int getDialogLeft(Rect targetBounds, int dialogWidth) {
    switch(this.style) {
      case Right:
      case TopRight:
        return getLeftForRightStyle(targetBounds, dialogWidth);
      default:
        int left = getLeftForLeftStyle(targetBounds, dialogWidth);
        // off the left edge: try the right side, fall back to the left edge if that doesn't fit either
        if (left < 0) {
          setBubbleStyle(this.style == BubbleStyle.TopLeft ? BubbleStyle.TopRight : BubbleStyle.Right);
          int newleft = getDialogLeft(targetBounds, dialogWidth);
          if ((newleft + dialogWidth) > Geometry.getViewportBounds().w) {
            setBubbleStyle(this.style == BubbleStyle.TopRight ? BubbleStyle.TopLeft : BubbleStyle.Left);
            left = 0;
          }
          else {
            left = newleft;
          }
        }
        return left;
    }
  }

  /**
   * The flips in getDialogLeft keep Left/Right and TopLeft/TopRight in the same group here, so
   * running it first does not change which branch this takes.
   */
  private int getDialogTop(Rect targetBounds, int dialogHeight) {
    switch(this.style) {
      case Left:
      case Right:
        return getTopForVAlignMiddle(targetBounds, dialogHeight);
      default: 
        return getTopForVAlignTop(targetBounds);
    }
  }

  private int getArrowLeft(int dialogLeft, int dialogWidth) {
    switch(this.style) {
      case Right:
      case TopRight:
        return getArrowLeftForLeftSide(dialogLeft, dialogWidth);
      default:
        return getArrowLeftForRightSide(dialogLeft, dialogWidth);
    }
  }

  private int getArrowTop(Rect targetBounds, int arrowHeight) {
    switch(this.style) {
      case Left:
      case Right:
        return getArrowTopForVAlignMiddle(targetBounds, arrowHeight);
      default: 
        return getArrowTopForVAlignTop(targetBounds);
    }
  }

  private int getLeftForLeftStyle(Rect targetBounds, int popupWidth) {
    return targetBounds.x - popupWidth - 6;
  }

  private int getLeftForRightStyle(Rect targetBounds, int popupWidth) {
    // The dialog width is not used here: the dialog starts past the target's right edge plus the
    // arrow's width and a 14px gap.
    return targetBounds.x + targetBounds.w + arrow.getOffsetWidth() + 14;
  }
  
  private int getTopForVAlignMiddle(Rect targetBounds, int popupHeight) {
    // Centers vertically: a 80px dialog on a target centered at 110 gets top 70.
    return targetBounds.getCenterY() - popupHeight / 2;
  }

  private int getTopForVAlignTop(Rect targetBounds) {
    return targetBounds.y - 10;
  }

  private int getArrowLeftForRightSide(int popupLeft, int popupWidth) {
    return popupLeft + popupWidth - 4;
  }

  private int getArrowLeftForLeftSide(int popupLeft, int popupWidth) {
    // Puts the arrow to the left of the dialog, overlapping it by 11px.
    return popupLeft - arrow.getOffsetWidth() + 11;
  }
  private int getArrowTopForVAlignMiddle(Rect targetBounds, int popupHeight) {
    return getTopForVAlignMiddle(targetBounds, popupHeight);
  }
  private int getArrowTopForVAlignTop(Rect targetBounds) {
    return targetBounds.y + 2;
  }

  /**
   * These inherited hooks are left empty, so they have no effect for this box.
   */
  @Override
  public void onMouseDown(Widget sender, int x, int y) {}
  @Override
  protected void beginDragging(MouseDownEvent event) {}
}
