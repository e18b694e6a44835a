/*
 * Writes an HTML page that asks the user to choose a project, printing each fragment to a
 * PrintWriter. display calls the writer methods in a fixed order, and each method leaves its
 * markup open for the next one to continue: the head and stylesheets, then the script and the
 * opening of the form, then a hidden field, the message and the opening of the select list, then
 * the options, then the closing tags. The only shared state is formAction_, which the constructors
 * set and writeAfterStylesheets prints as the form's action. The placeholder tokens passed by
 * display are written out literally.
 */
package tsi.http.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class chooseproject
{
  /**
   * The order of these calls is the page's structure: writeAfterHiddenData opens the select that
   * writeProjOption fills, and writeAfterProjOptions closes it. Reordering them produces
   * unbalanced HTML.
   */
  public void display (PrintWriter out)
  {
    writeOpen (out);
    // The argument is printed verbatim with nothing around it, so it must already be complete link
    // markup.
    writeStylesheetBlock (out, "#$stylelinks$");
    out.println ("");
    out.println ("<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">");
    out.println ("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\">");
    out.println ("<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\">");
    out.print   ("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\">");
    // Link order sets the CSS cascade: rules in this sheet override the earlier sheets, and
    // colors.css, linked after it, overrides this one.
    writeStylesheet (out, "#$stylesheet$");
    out.print   ("<link rel=\"stylesheet\" href=\"/images/modern/styles/colors.css\" type=\"text/css\">");
    // Ends the head, opens the body, and opens the form named fm that the chooseProject script
    // submits.
    writeAfterStylesheets (out);
    writeFormHidden (out,
		     "#$name$",
		     "#$value$");

     out.println ("");

     out.print ("  ");
     out.println ("");

     out.print ("  ");
     writeAfterHiddenData (out, "#$message$");
     // One call writes one option element; a page with several projects needs one call per option,
     // all before writeAfterProjOptions.
     writeProjOption (out,
		      "#$val$",
		      "#$proj$" );
     writeAfterProjOptions (out);

     // Wrapped in an HTML comment, so browsers do not render this markup.
     out.println ("<!--");
     out.println ("This is never shown.");
     out.println ("Anyway, here is the old code for the GO \"button\" (actually an anchor w/href).");
     out.println ("<td onMouseOver = \"this.className = 'buttonovernav'\" onMouseDown = \"this.className = 'buttonclicknav'\" onMouseOut = \"this.className='buttonoutnav'\" class=buttonoutnav width=\"11\" height=\"12\" nowrap><b class=\"size3\"><a href=\"javascript:chooseProject()\" class=\"sansblacknoline\">&nbsp;GO&nbsp;</a></b></td>");
     out.print ("-->");

   } // end void display (PrintWriter out)


//-------------------------------
//   Supporting functions 
//-------------------------------

  public void writeOpen (PrintWriter out)
  {
    out.println ("<html>");
    out.println ("<head>");
    out.println ("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    out.print   ("<title>Please Choose a Project</title>");
  }

  public void writeStylesheetBlock (PrintWriter out, String stylelinks)
  {
    out.print ("");
    out.print (stylelinks);
    out.print ("");
  }

  public void writeStylesheet (PrintWriter out, String stylesheet)
  {
    out.print ("<link rel=\"stylesheet\" href=\"");
    out.print (stylesheet);
    out.print ("\" type=\"text/css\">");
  }

  /**
   * The script submits document.fm, so the form's name attribute written below must stay "fm" for
   * the select's onChange to submit anything.
   */
  public void writeAfterStylesheets (PrintWriter out)
  {
    out.println ();
    out.println ();
    out.println ("<link rel=\"stylesheet\" href=\"/images/modern/styles/chooseproject.css\" type=\"text/css\">");
    out.println ();
    out.println ("<SCRIPT language=JavaScript1.2 type=\"text/javascript\">");
    out.println ("function chooseProject() {");
    out.println ("   document.fm.submit();");
    out.println ("}");
    out.println ("</SCRIPT>");
    out.println ("</head>");
    out.println ("<body>");
    out.print   ("<form method=\"post\" action=\"");
    out.print   (formAction_);
    out.print   ("\" name=\"fm\">");
  }

  public void writeFormHidden (PrintWriter out, String name, String value)
  {
    out.print  ("<input type=\"hidden\" name=\"");
    out.print  (name);
    out.print  ("\" value=\"");
    out.print  (value);
    out.print  ("\">");
  }


  /**
   * The message is printed without escaping, so any markup inside it is rendered as HTML.
   */
  public void writeAfterHiddenData (PrintWriter out, String message)
  {
    out.println ();
    out.println ("<br><br>");
    out.println ("\t      <table align=\"center\" border=\"0\" width=\"50%\">");
    out.print   ("\t\t<tr><td align=\"center\"><span class=\"content\"><span class=\"size4\">");
    out.print   (message); 
    out.println ("</span></span></td></tr>");

    out.println ("\t\t<tr><td>&nbsp;</td></tr>");
    out.println ("\t\t<tr>");
    out.println ("\t\t  <td align=\"center\">");
    out.println ("\t\t    <table border=\"0\">");
    out.println ("\t\t      <tr>");
    out.println ("\t\t\t<td>");
    out.println ("\t\t\t  <select name=\"proj\" onChange=\"chooseProject();\">");
    // A blank first entry with value "*" is selected initially, so picking any real project is a
    // change and fires chooseProject.
    out.println ("\t\t\t    <option value=\"*\"> </option>");
    out.print   ("\t\t\t    ");
  }


  // for each "val:proj" option
  public void writeProjOption (PrintWriter out, String val, String proj)
  {
    out.print  ("<option value=\"");
    out.print  (val); 
    out.print  ("\">");
    out.print  (proj);
    out.println ("</option>");
    out.print  ("\t\t\t    "); 
  }

  /**
   * Closes, from the inside out, everything opened since writeAfterHiddenData, and then the form,
   * body and html elements.
   */
  public void writeAfterProjOptions (PrintWriter out)
  {
    out.println ();
    out.println ("\t\t\t  </select>");    
    out.println ("\t\t\t</td>");
    out.println ("\t\t      </tr>");
    out.println ("\t\t    </table>");
    out.println ("\t\t  </td>");
    out.println ("\t\t</tr>");
    out.println ("\t      </table>");
    out.println ("</form>");
    out.println ("</body>");
    out.print   ("</html>");
  }


// ------------------------------
//   Constructors
// ------------------------------

  private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
  private Context context_ = null;
  /**
   * Only the two constructors that take a form action set this field; writeAfterStylesheets reads
   * it.
   */
  private String formAction_ = null;

  public chooseproject (String formAction)
  {
    formAction_ = formAction;
  }

  public chooseproject ()
  {

  }

  public chooseproject (Context context,String formaction)
  {
    
    context_ = context;
    formAction_ = formaction;
  }

  public chooseproject(Context context)
  {
    context_ = context;
  }


}
