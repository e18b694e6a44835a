/*
 * Builds a color chooser that is shown in a bubble dialog next to a ColorInput. It offers a hue
 * image, a 50-cell lightness strip and five rows of eight fixed swatches. showAt binds the dialog
 * to an input and loads the input's text as the current color. Each handler then replaces the
 * shared color field and refreshes the input's preview. On release or click it also writes the hex
 * value back into the input and fires its change event. The static accessors keep one lazily
 * created picker that other menus can hide.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseEvent;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.bralatix.gwt.traction.client.i18n;
import com.tractionsoftware.gwt.user.client.util.RgbaColor;

/**
 * A DOM/Composite-based color picker.
 */
public class ColorPicker
      extends Composite {
   /**
    * Shared picker for getInstance and hideInstance; it stays null until getInstance is first
    * called, so hideInstance does nothing before then.
    */
   private static ColorPicker instance;

   /**
    * Hides the single instance of the color picker if it has been
    * created.  This is useful for hiding it when another menu is
    * opened, for example.
    */
   public static final void hideInstance() {
      if (ColorPicker.instance != null) {
         ColorPicker.instance.hide();
      }
   }
   
   /**
    * Returns the shared picker, creating it on first use.
    */
   public static final ColorPicker getInstance() {
      if (ColorPicker.instance == null) {
         ColorPicker.instance = new ColorPicker();
      }
      return ColorPicker.instance;
   }

   /**
    * Number of cells in the lightness strip, and also the pixel width of each hue region on the
    * image, since x/DETAIL picks the region.
    */
   private static final int DETAIL = 50;
   /**
    * Pixel height used for the grey blend on the hue image: y of 0 keeps the full hue and y of 150
    * gives mid grey.
    */
   private static final float HEIGHT = 150;
   
   /**
    * Swatch colors by row then column; the grid size comes from this table, so every row must have
    * as many entries as the first.
    */
   private static final String[][] PALETTE =
      new String[][] {
      {
       "#000000", "#993300", "#333300", "#003300", "#003366", "#000080",
       "#333399", "#333333"
      },
      {
       "#800000", "#FF6600", "#808000", "#008000", "#008080", "#0000FF",
       "#666699", "#808080"
      },
      {
       "#FF0000", "#FF9900", "#99CC00", "#339966", "#33CCCC", "#3366FF",
       "#800080", "#999999"
      },
      {
       "#FF00FF", "#FFCC00", "#FFFF00", "#00FF00", "#00FFFF", "#00CCFF",
       "#993366", "#C0C0C0"
      },
      {
       "#FF99CC", "#FFCC99", "#FFFF99", "#CCFFCC", "#CCFFFF", "#99CCFF",
       "#CC99FF", "#FFFFFF"
      } };
   
   private final FlowPanel container = new FlowPanel();
   private final FlowPanel light = new FlowPanel();
   private final Grid palette = new Grid(ColorPicker.PALETTE.length, PALETTE[0].length);
   private final LightHandler lightHandler = new LightHandler();
   private final ColorsHandler colorsHandler = new ColorsHandler();
   private final PaletteHandler paletteHandler = new PaletteHandler();
   /**
    * Strip cells kept in order so updateLight can recolor them by index.
    */
   private final Anchor[] lightparts = new Anchor[DETAIL];
   private final Image colors;
   private final BubbleDialogBox dialog = new BubbleDialogBox(BubbleDialogBox.BubbleStyle.TopLeft);
   /**
    * Current color, replaced by setColor and by every handler and read by the update methods; it
    * is null until one of them assigns it.
    */
   private RgbaColor color;
   /**
    * Input the dialog is attached to; showAt sets it, and updatePreview and updateColorInput need
    * it to be set first.
    */
   private ColorInput input;
   
   public ColorPicker() {
      colors = new Image("/images/colorpicker.jpg");
      colors.addStyleName("colors");
      colors.addClickHandler( colorsHandler);
      colors.addMouseDownHandler(colorsHandler);
      colors.addMouseUpHandler(colorsHandler);
      colors.addMouseOverHandler(colorsHandler);
      colors.addMouseOutHandler(colorsHandler);
      colors.addMouseMoveHandler(colorsHandler);
      container.add(colors);
      
      // pre-create the light strip
      light.addStyleName("light");
      // Every cell shares the one lightHandler, so its press and hover flags apply to the strip as
      // a whole rather than to single cells.
      for (int i = 0; i < DETAIL; i++) {
         Anchor cur = new Anchor();
         cur.addClickHandler(lightHandler);
         cur.addMouseDownHandler(lightHandler);
         cur.addMouseUpHandler(lightHandler);
         cur.addMouseOverHandler(lightHandler);
         cur.addMouseOutHandler( lightHandler);
         cur.addMouseMoveHandler(lightHandler);
         light.add(cur);
         lightparts[i] = cur;
      }
      container.add(light);
      
      // line break between the light strip and the palette
      container.add(new ElementPanel("BR"));
      
      // this layout is pre-made in a static table, each of which has x,y
      // values be that known point
      palette.addStyleName("palette");
      // x walks columns and y walks rows, so setWidget(y, x) fills row y, column x with
      // PALETTE[y][x].
      for (int x=0;x<PALETTE[0].length;x++) {
         for (int y=0;y<PALETTE.length;y++) {
            Anchor a = new Anchor();
            a.addClickHandler(paletteHandler);
            a.getElement().getStyle().setBackgroundColor(PALETTE[y][x]);
            palette.setWidget(y,x,a);
         }
      }
      container.add(palette);
      
      // cancel mousedown so clicks inside the picker don't take focus
      this.addDomHandler(new MouseDownHandler() {
         @Override
         public final void onMouseDown(MouseDownEvent event) {
            event.preventDefault();
         }
      }, MouseDownEvent.getType());
      
      
      // initWidget must run before this composite is handed to the dialog, because a Composite
      // cannot be used as a widget until it wraps its root.
      initWidget(this.container);
      dialog.setWidget(this);
      dialog.setText(i18n.core.gwtctrl_color_picker_dialog_title());
      dialog.addStyleName("color-dialog");
   }
   
   /**
    * The auto-hide partner moves from the previous input to this one, so clicks on the new input
    * no longer close the dialog. Clicks on the old input stop keeping it open. The input must not
    * be null.
    */
   public void showAt(final ColorInput input) {
      if (this.input != null) {
         dialog.removeAutoHidePartner(this.input.getElement());
      }
      dialog.addAutoHidePartner(input.getElement());
      
      this.input = input;
      // The input's text is parsed as the starting color, and the strip is rebuilt from it before
      // the dialog opens at the preview element.
      setColor(RgbaColor.from(input.getText()));
      dialog.showAt(input.preview.getElement());
   }
   
   public void hide() {
      dialog.hide();
   }
   
   public void setColor(final RgbaColor color) {
      this.color = color;
      updateLight();
   }
   
   /**
    * Only refreshes the input's preview; the input text and the change event wait for
    * updateColorInput.
    */
   public void updatePreview() {
      this.input.updatePreview(color.toHex());
   }
   
   /**
    * Writes the hex first and then fires the change event, so listeners see the new text.
    */
   public void updateColorInput() {
      this.input.setText(color.toHex());
      this.input.fireChangeEvent();
   }
   
   /**
    * Cells 0 to 24 blend from white toward the current color, cell 25 is the color itself, and
    * cells 26 to 49 scale it down toward black. For example, with r of 250, cell 10 gets
    * 255-(5*0.4)=253 and cell 45 gets 250*0.2=50.
    */
   public void updateLight() {
      final float half = DETAIL/2;
      int r,g,b;
      
      r = color.r();
      g = color.g();
      b = color.b();
      
      for (int i = 0; i < DETAIL; i++) {
         int fr,fg,fb;
         if (i < half) {
            float mult= i/half;
            
            fr = lowerLight(r,mult);
            fg = lowerLight(g,mult);
            fb = lowerLight(b,mult);
         } else {
            float mult = 2-i/half;
            
            fr = (int)(r*mult);
            fg = (int)(g*mult);
            fb = (int)(b*mult);
         }
         final RgbaColor c = new RgbaColor(fr, fg, fb);
         lightparts[i].getElement().getStyle().setBackgroundColor(c.toHex());
      }
   }
   
   /**
    * Moves v toward 255 by the complement of mult: mult 0 gives 255 and mult 1 gives v, so v of 0
    * with mult 0.5 gives 255-127=128.
    */
   private static final int lowerLight(int v, float mult) {
      return 255-(int)((255-v)*mult);
   }

   /**
    * Mouse logic shared by the hue image and the strip. A release or move counts only while the
    * button is down and the pointer is over a target. The last event offsets are kept in x and y
    * for update.
    */
   private abstract class SharedHandler
         implements
            MouseDownHandler,
            MouseUpHandler,
            MouseMoveHandler,
            MouseOverHandler,
            MouseOutHandler,
            ClickHandler {
      protected boolean isDown = false;
      protected boolean isOver = false;
      protected int x, y;
      
      @Override
      public void onMouseDown(final MouseDownEvent event) {
         this.isDown = true;
         event.preventDefault();
      }
      
      @Override
      public void onMouseOver(MouseOverEvent event) {
         this.isOver = true;
      }
      
      @Override
      public void onMouseOut(MouseOutEvent event) {
         this.isOver = false;
      }
      
      @Override
      public void onMouseUp(MouseUpEvent event) {
         // Release applies the color and commits it to the input; isDown is cleared either way, so
         // a release outside the target still ends the drag.
         if (isDown && isOver) {
            updatePosition((MouseEvent<?>)event);
            update(event.getSource());
            updateColorInput();
         }
         isDown = false;
      }
      
      @Override
      public void onMouseMove(MouseMoveEvent event) {
         // Dragging only previews the color without touching the input text; the commit waits for
         // mouse up.
         if (isDown && isOver) {
            updatePosition((MouseEvent<?>)event);
            update(event.getSource());
         }
         event.preventDefault();
      }
      
      @Override
      public void onClick(final ClickEvent event) {
         // A click both picks and commits, even if this handler saw no earlier press.
         updatePosition((MouseEvent<?>)event);
         update(event.getSource());
         updateColorInput();
         isDown = false;
         event.preventDefault();
      }
      
      protected void updatePosition(MouseEvent<?> event) {
         // The offsets are relative to the element that received the event, as GWT's MouseEvent
         // reports them.
         this.x = event.getX();
         this.y = event.getY();
      }
      
      protected abstract void update(final Object source);
   }
   
   /**
    * Maps a point on the hue image to a color. x picks one of six 50-pixel regions, in which one
    * channel ramps while another stays at 255. y then blends the result toward mid grey.
    */
   private final class ColorsHandler
         extends SharedHandler {
      @Override
      protected void update(Object source) {
         // For x of 75 the region is 1, giving r=510-75*255/50=510-382=128, g=255 and b=0; at y of
         // 75 the grey factor of 0.5 turns these into 128, 191 and 64.
         int region = (int)Math.floor(x/DETAIL);
         int r,g,b;
         
         r = computeR(x,region);
         g = computeG(x,region);
         b = computeB(x,region);
         
         final float greyfactor = (HEIGHT-y)/HEIGHT;
         
         r = grey(r,greyfactor);
         g = grey(g,greyfactor);
         b = grey(b,greyfactor);
         
         ColorPicker.this.color = new RgbaColor(r,g,b);
         ColorPicker.this.updatePreview();
         ColorPicker.this.updateLight();
      }

      /**
       * Pulls v toward 128 by factor: factor 1 keeps v and factor 0 gives 128.
       */
      private int grey(int v, float factor) {
         return 128+(int)((v-128)*factor);
      }
      
      /**
       * Red is full in regions 0 and 5, falls from 255 toward 0 across region 1, rises across
       * region 4, and is 0 elsewhere.
       */
      private int computeR(int x, int region) {
         switch (region) {
            case 0:
            case 5:
               return 255;
            case 1:
               return 510-x*255/DETAIL;
            case 4:
               return -1020+x*255/DETAIL;
            default:
               return 0;
         }
      }
      /**
       * Green rises across region 0, is full in regions 1 and 2, falls across region 3, and is 0
       * elsewhere.
       */
      private int computeG(int x,int region) {
         switch (region) {
            case 0:
               return x*255/DETAIL;
            case 1:
            case 2:
               return 255;
            case 3:
               return 1020-x*255/DETAIL;
            default:
               return 0;
         }
      }
      /**
       * Blue rises across region 2, is full in regions 3 and 4, falls across region 5, and is 0
       * elsewhere.
       */
      private int computeB(int x, int region) {
         switch (region) {
            case 2:
               return -510+x*255/DETAIL;
            case 3:
            case 4:
               return 255;
            case 5:
               return 1530-x*255/DETAIL;
            default:
               return 0;
         }
      }
   }
   
   /**
    * Takes the strip cell's own background as the color and leaves the strip as it is, so the
    * gradient stays based on the color it was built from.
    */
   private final class LightHandler
         extends SharedHandler
         implements ClickHandler {
      @Override
      protected void update(Object source) {
         // The source is one of the strip anchors, whose background updateLight set from a hex
         // value.
         final Anchor anchor = (Anchor)source;
         ColorPicker.this.color =
            RgbaColor.from(anchor.getElement().getStyle().getBackgroundColor());
         ColorPicker.this.updatePreview();
      }
   }
   
   /**
    * A swatch click does everything at once: it sets the color from the swatch background,
    * refreshes the preview and the strip, and commits the value to the input.
    */
   private final class PaletteHandler
      implements ClickHandler {
      @Override
      public void onClick(ClickEvent event) {
         final Anchor source = (Anchor)event.getSource();
         ColorPicker.this.color = 
            RgbaColor.from(source.getElement().getStyle().getBackgroundColor());
         ColorPicker.this.updatePreview();
         ColorPicker.this.updateLight();
         ColorPicker.this.updateColorInput();
         event.preventDefault();
      }
   }
}
