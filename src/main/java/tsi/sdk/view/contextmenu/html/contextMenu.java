/*
 * Prints HTML and JavaScript fragments that connect page items to a client-side context menu
 * object named cm. Each write method prints straight to the given PrintWriter and inserts the
 * caller's strings as given. The two form writers also print browserId_ and formAction_, which
 * only the two- and three-argument constructors set, so other instances print "null" there.
 * display shows one order of calling the writers.
 */
package tsi.sdk.view.contextmenu.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class contextMenu
{
    //
    // sample usage.
    //
    public void display(PrintWriter out)
    {
        writeActionMenu(out,
                        "#$item$",
                        "#$menuImageOver$",
                        "#$menuImageOn$",
                        "#$menuImageWidth$",
                        "#$menuImageHeight$");

        writeOnContextMenu(out,
                           "#$id$");

        out.println("");
        out.println("");

        out.print("");
      
        writeStatusMenuForm(out,
                            "#$baseUrl$");

        writeBodyForm(out,
                      "#$hiddens$");

        writeAddToEntryId(out,
                          "#$entries$");

        out.print("");
      
    }

    /**
    * Writes the icon link that opens the context menu for the given item.
    */
    public void writeActionMenu(PrintWriter o, String item, String menuImageOver, String menuImageOn,
                                String menuImageWidth, String menuImageHeight)
    {
          // The link calls cm.show only when cm is truthy, so the page still works when the menu
          // script is absent.
          o.print("<span class=\"size2\">&nbsp;<a href=\"#\" onClick=\"if(cm)cm.show(event,'");
          o.print(item);
          // this.firstChild is the img only because the img tag follows the opening anchor with no
          // whitespace between them; adding text there would break the hover swap.
          o.print("')\" onMouseOver=\"this.firstChild.src='");
          o.print(menuImageOver);
          o.print("'\" onMouseOut=\"this.firstChild.src='");
          o.print(menuImageOn);
          o.print("'\"><img alt=\"" + i18n.core("contextmenu_image_title") + "\" title=\"" + i18n.core("contextmenu_image_title") +
                  "\" class=\"contextmenuicon\" src=\"");
          o.print(menuImageOn);
          // Width and height are printed as unquoted attribute values, so they should be bare
          // numbers such as 16.
          o.print("\" border=0 width=");
          o.print(menuImageWidth);
          o.print(" height=");
          o.print(menuImageHeight);
          o.println("></a>&nbsp;</span>");
          o.print("");
    }
    
    public void writeOnContextMenu(PrintWriter o, String id)
    {
        // Prints only attribute text, not a tag, so the caller must write it inside an element's
        // opening tag. When cm is undefined the handler returns true, which lets the browser show
        // its own menu.
        o.print("oncontextmenu=\"return (typeof(cm)!='undefined')?cm.event(event,'");
        o.print(id);
        o.print("'):true\" onmouseover=\"if(typeof(cm)!='undefined')cm.hover(event,'");
        o.print(id);
        o.print("',this)\"");
    }
    
    public void writeStatusMenuForm(PrintWriter o, String baseUrl){
      o.println();
      // The hidden tracking form submits to formAction_ in the same frame. Only baseurl and
      // browserid get values here; the other fields are printed empty.
      o.print("    <form style=\"display: none;\" name=\"tracking\" action=\""+formAction_+"\" target=\"_self\">");
      o.println();
      o.println("      <input type=\"hidden\" name=\"type\" value=\"tracking\">");
      o.print("      <input type=\"hidden\" name=\"baseurl\" value=\"");
      o.print(baseUrl);
      o.println("\"> ");
      o.print("      <input type=\"hidden\" name=\"browserid\" value=\"");
      o.print(browserId_);
      o.println("\"> ");
      o.println("      <input type=\"hidden\" name=\"curitem\" value=\"\">");
      o.println("      <input type=\"hidden\" name=\"fb_submit\" value=\"\">");
      o.println("      <input type=\"hidden\" name=\"h_referer\" value=\"\">");
      o.println("      <input type=\"hidden\" name=\"form\" value=\"tracking\">");
      o.print("    </form>");
    }
    
    public void writeBodyForm(PrintWriter o, String hiddens)
    {
        o.println();
        // Unlike the tracking form, this form posts with target _top, so submitting it loads the
        // whole window.
        o.print("  <form name=\"fm\" action=\""+formAction_+"\" method=\"post\" target=\"_top\">");
        o.println();
        o.print("    ");
        // The hiddens string is printed as raw markup, so the caller supplies complete input
        // elements.
        o.print(hiddens);
        o.println();
        o.println("    <input type=\"hidden\" name=\"action\" value=\"\">");
        o.println("    <input type=\"hidden\" name=\"curentry\" value=\"\">");
        o.println("    <input type=\"hidden\" name=\"curitem\" value=\"\">");
        o.println("    <input type=\"hidden\" name=\"entryid\" value=\"\">");
        o.println("    <input type=\"hidden\" name=\"use_drafts\" value=\"\">");
        o.println("    <input type=\"hidden\" name=\"h_referer\" value=\"\">");
        o.print("    <input type=\"hidden\" name=\"browserid\" value=\"");
        o.print(browserId_);
        o.println("\"> ");
        o.println("    <input type=\"hidden\" name=\"form\" value=\"standard\">");
        o.print("  </form>");
    }
    
    public void writeAddToEntryId(PrintWriter o, String entries)
    {
      o.println();
      // entries lands inside a double-quoted JavaScript string, so it must not contain an
      // unescaped double quote or line break.
      o.print("<script language=\"JavaScript1.2\" type=\"text/javascript\">addToEntryId(\"");
      o.print(entries);
      o.print("\");</script>");
    }

  /**
   * Each new instance calls ServerAdmin when its fields are initialised, before any constructor
   * body runs.
   */
  private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

  private Context context_ = null;
  private String browserId_ = null;

  private String formAction_ = null;
  
  /**
   * The constructors only store their arguments; any field that is not passed stays null.
   */
  public contextMenu(String browserId, String formAction)
  {
    browserId_ = browserId;
    formAction_ = formAction;
  }
  
  public contextMenu()
  {
  }
        
  public contextMenu(Context context, String browserId, String formAction)
  {
    context_ = context;
    browserId_ = browserId;
    formAction_ = formAction;
  }
  
  public contextMenu(Context context)
  {
    context_ = context;
  }
}
