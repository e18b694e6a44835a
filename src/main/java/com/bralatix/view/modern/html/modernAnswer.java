/*
 * Builds an HTML page for answering a question by printing fixed markup fragments straight to a
 * PrintWriter. display calls the write methods in a fixed order, and most of them open tags (head,
 * body, form, tables, cells) that a later method closes, so the methods only give well-formed HTML
 * in that order. The form action comes from the constructor, and user-visible text comes from
 * i18n.core lookups. No state changes after construction; every method only reads fields and
 * writes output.
 */
package com.bralatix.view.modern.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Each public write method can also be called by itself, so a caller can build its own sequence
 * and pass real values where display passes fixed literal strings.
 */
public class modernAnswer
{
	
  /**
   * Evaluated once for each new instance, before any constructor body runs, by asking
   * ServerAdmin's server data interpreter.
   */
  private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

  /**
   * Stays null when the no-argument constructor or the form-action-only constructor is used.
   */
  private Context context_ = null;

  /**
   * Printed into the form's action attribute by writeAfterStylesheets; if it is null,
   * PrintWriter.print(String) writes the text "null" there instead.
   */
  private String formAction_ = null;

  public modernAnswer(String formAction) {
	  formAction_ = formAction; 
  }

  /**
   * Leaves both fields null, so the rendered form's action reads "null".
   */
  public modernAnswer() {}
  
  public modernAnswer(Context context,String formAction)
  {
	context_ = context;
	formAction_ = formAction;
  }

  public modernAnswer(Context context)
  {
        context_ = context;
  }

  /**
   * The calls must stay in this order: writeOpen leaves head open, writeAfterStylesheets closes
   * head and opens body and form, and writeInputButtons closes the form before the trailing
   * message and script.
   */
  public void display(PrintWriter writer)
  {
    
	writeOpen(writer);
	// The literal strings passed here and below are printed exactly as given, so the page shows
	// them verbatim.
	writeStylesheetBlock(writer, "#$block$");
	writer.println("");
	writer.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">");
	writer.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\"> ");
	writer.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\"> ");
	writer.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\"> ");
	writer.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\"> ");
	writer.print("");
	writeLoadScripts(writer);
	writeAfterStylesheets(writer, "#$entryID$","#$curproj$");
	// Only valid while the form opened in writeAfterStylesheets is still open; display emits a
	// single hidden field.
	writeFormHidden(writer, "#$name$" , "#$value$");
	// Leaves a table row open, which writeBeforeLabels closes.
	writeAfterFormHiddens(writer, "#$answer_message$");
	writeBeforeLabels(writer);
	writeAfterLabels(writer);
	writeAfterEntries(writer);
	writeInputButtons(writer);
	// Printed after the form is closed, so the thank-you text follows the buttons on the same
	// page.
	writeSuccessSubmit(writer);
	writeReloadOriginal(writer);
	writeEnd(writer);
  }

  /**
   * Opens html and head and sets the title from the "Question" key; head stays open for the
   * stylesheet and script tags that follow.
   */
  public void writeOpen(PrintWriter writer)
  {
    writer.println();
    writer.println("<html>");
    writer.println("<head>");
    writer.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    writer.print("<title>");
    writer.print(i18n.core("Question"));
    writer.println("</title>");
    writer.println();
    writer.print("");
  }

  /**
   * Prints the block unchanged and then a line break; an empty block yields only the line break.
   */
  public void writeStylesheetBlock(PrintWriter writer, String block)
  {
    writer.print("");
    writer.print(block);
    writer.println();
    writer.print("");
  }

  /**
   * These scripts must load before writeInputButtons and writeReloadOriginal, whose inline
   * handlers call submit_answer and finishedLoading, which none of this class's inline script
   * defines.
   */
  public void writeLoadScripts(PrintWriter writer)
  {
    writer.println();
    writer.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT> ");
    writer.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/comment.js\" type=\"text/javascript\"></SCRIPT> ");
    writer.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/question.js\" type=\"text/javascript\"></SCRIPT>");
    writer.print(" ");
  }

  /**
   * Closes head, opens body and the form; the form stays open until writeInputButtons prints its
   * closing tag.
   */
  public void writeAfterStylesheets(PrintWriter writer, String entryID, String curproj)
  {
    writer.println(" ");
    writer.println("<script language=\"JavaScript\"> ");
    writer.println("<!-- ");
    writer.println("<!-- ");
    // With init true in Netscape 4 it records the window size and installs itself as the resize
    // handler; a later resize to a different size reloads the page.
    writer.println("function MM_reloadPage(init) {  //reloads the window if Nav4 resized ");
    writer.println("  if (init==true) with (navigator) {if ((appName==\"Netscape\")&&(parseInt(appVersion)==4)) { ");
    writer.println("    document.MM_pgW=innerWidth; document.MM_pgH=innerHeight; onresize=MM_reloadPage; }} ");
    writer.println("  else if (innerWidth!=document.MM_pgW || innerHeight!=document.MM_pgH) location.reload(); ");
    writer.println("} ");
    writer.println("MM_reloadPage(true); ");
    writer.println("// --> ");
    writer.println(" ");
    writer.println("function MM_openBrWindow(theURL,winName,features) { //v2.0 ");
    writer.println("  window.open(theURL,winName,features); ");
    writer.println("} ");
    writer.println("//--> ");
    writer.println("</script> ");
    writer.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT> ");
    writer.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/comment.js\" type=\"text/javascript\"></SCRIPT> ");
    writer.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/question.js\" type=\"text/javascript\"></SCRIPT>");
    writer.println("<style type=\"text/css\"> ");
    writer.println("<!-- ");
    writer.println(".highlight {  background-color: #FFFF99} ");
    writer.println("body { background-color: #666666 } ");
    writer.println("--> ");
    writer.println("</style> ");
    writer.println("</head> ");
    writer.println(" ");
    writer.println("<body text=\"#000000\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"> ");
    // The action is the formAction_ set by a constructor; a null value prints as "null".
    writer.print("<form name=\"fm\" method=\"post\" action=\"");
      writer.print(formAction_);
    writer.println("\"> ");
    writer.println("<input type=\"hidden\" name=\"type\" value=\"question\"> ");
    writer.println("<input type=\"hidden\" name=\"dropurl\" value=\"\"> ");
    writer.println("<input type=\"hidden\" name=\"fb_submit\" value=\"\"> ");
    // entryID and curproj are inserted into the value attributes as given, with no escaping
    // applied.
    writer.print("<input type=\"hidden\" name=\"entryID\" value=\"");
    writer.print(entryID);
    writer.println("\"> ");
    writer.println("<input type=\"hidden\" name=\"form\" value=\"question\"> ");
    writer.print("<input type=\"hidden\" name=\"proj\" value=\"");
    writer.print(curproj);
    writer.println("\"> ");
    writer.println(" ");
    writer.print(" ");
  }

  /**
   * May be called several times after writeAfterStylesheets and before writeAfterFormHiddens to
   * add more hidden inputs to the open form; name and value are printed as given.
   */
  public void writeFormHidden(PrintWriter writer, String name, String value)
  {
    writer.print("<input type=\"hidden\" name=\"");
    writer.print(name);
    writer.print("\" value=\"");
    writer.print(value);
    writer.println("\"> ");
    writer.print(" ");
  }

  /**
   * Opens the outer header table and its first row; the row is left open and closed by
   * writeBeforeLabels.
   */
  public void writeAfterFormHiddens(PrintWriter writer, String answer_message)
  {
    writer.println(" ");
    writer.println("        <table width=\"100%\" align=\"center\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#eeeeee\" > ");
    writer.println("          <tr>  ");
    writer.println("            <td>  ");
    writer.println("              <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"> ");
    writer.println("                <tr>  ");
    writer.println("                  <td><img src=\"/images/modern/icons/ic_collector.gif\" width=\"18\" height=\"16\" align=\"middle\" hspace=\"2\"></td> ");
    // The message is printed as given inside a bold element.
    writer.print("                  <td nowrap class=\"size3\" valign=\"bottom\"><b class=\"sansblacknoline\">");
    writer.print(answer_message);
    writer.println("</b></td> ");
    writer.println("                </tr> ");
    writer.println("              </table> ");
    writer.println("            </td> ");
    writer.print(" ");
  }

  /**
   * Closes the row and table left open by writeAfterFormHiddens, draws a two-pixel rule from two
   * one-pixel rows, then opens a cell that stays open for label content.
   */
  public void writeBeforeLabels(PrintWriter writer)
  {
    writer.println(" ");
    writer.println("          </tr> ");
    writer.println("        </table> ");
    writer.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\"> ");
    writer.println("          <tr>  ");
    writer.println("            <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
    writer.println("          </tr> ");
    writer.println("          <tr>  ");
    writer.println("            <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
    writer.println("          </tr> ");
    writer.println("        </table> ");
    writer.println("        <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"3\"> ");
    writer.println("          <tr> ");
    writer.println("            <td class=\"size2\"> ");
    writer.print(" ");
  }

  /**
   * Closes the label cell, adds the view selector beside it, then opens a full-width cell holding
   * the content textarea, which writeAfterEntries closes.
   */
  public void writeAfterLabels(PrintWriter writer)
  {
    writer.println(" ");
    writer.println("            </td>");
    writer.println("            <td align=\"right\"> ");
    writer.println("              <table border=\"0\" cellpadding=\"3\" cellspacing=\"0\"> ");
    writer.println("                <tr> ");
    writer.println("                  <td align=\"right\"> ");
    // Choosing an option calls change_view, a script function not defined in this class's inline
    // script.
    writer.println("                  <select name=\"viewtype\" class=\"size2\" onChange=\"javascript:change_view()\"> ");
    writer.print("                    <option value=\"simple view\">");
    writer.print(i18n.core("simple_view"));
    writer.println("</option> ");
    writer.println("                    <!-- <option>advanced view</option> --> ");
    writer.println("                  </select> ");
    writer.println("                  </td> ");
    writer.println("                </tr> ");
    writer.println("              </table> ");
    writer.println("            </td> ");
    writer.println("          </tr> ");
    writer.println("          <tr>  ");
    writer.println("            <td colspan=\"2\"> ");
    writer.println("              <textarea name=\"content\" width=\"560px\" style=\"width: 560px\" rows=\"10\" class=\"size3\"></textarea> ");
    writer.print(" ");
  }

  /**
   * Closes the textarea cell; the selectiononly checkbox submits "true" only when checked and is
   * absent from the post otherwise.
   */
  public void writeAfterEntries(PrintWriter writer)
  {
    writer.println(" ");
    writer.println("            </td> ");
    writer.println("          </tr> ");
    writer.println("          <tr>  ");
    writer.print("            <td colspan=\"2\" align=\"left\" valign=\"top\" class=\"size2\"><input type=\"checkbox\" name=\"selectiononly\" value=\"true\"><span class=\"sansblacknoline\"><b class=\"size3\">");
    writer.print(i18n.core("Plain_Text"));
    writer.print("</b> - ");
    writer.print( i18n.core("plain_text_explanation"));
    writer.println("</span></a></td>          </tr> ");
    writer.println("        </table> ");
    writer.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\"> ");
    writer.println("          <tr>  ");
    writer.println("            <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
    writer.println("          </tr> ");
    writer.println("          <tr>  ");
    writer.println("            <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
    writer.println("          </tr> ");
    writer.println("          <tr>  ");
    writer.println("            <td height=\"6\" bgcolor=\"#999999\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
    writer.println("          </tr> ");
    writer.println("        </table> ");
    writer.print("");
  }

  /**
   * Cancel closes the browser window without posting; Submit calls submit_answer instead of a
   * native submit, then the form is closed here.
   */
  public void writeInputButtons(PrintWriter writer)
  {
    writer.println();
    writer.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#999999\" cellspacing=\"0\" cellpadding=\"2\">");
    writer.println("          <tr> ");
    writer.println("            <td align=\"center\" nowrap> ");
    writer.println("              <input type=\"button\" name=\"Submit322\" value=\"Cancel\" class=\"size3\" onclick=\"javascript:window.close()\">");
    writer.println("              &nbsp;&nbsp;&nbsp;&nbsp; ");
    writer.println("              <input type=\"button\" name=\"Submit622\" value=\"Submit\" class=\"size3\" onclick=\"javascript:submit_answer()\">");
    writer.println("            </td>");
    writer.println("          </tr>");
    writer.println("          <tr> ");
    writer.println("            <td height=\"6\"><spacer height=\"6\" width=\"1\" type=\"block\">");
    writer.println("            </td>");
    writer.println("          </tr>");
    writer.println("        </table>");
    writer.println("      </form>");
    writer.print("");
  }

  /**
   * The thanks message is looked up by key and printed with four leading spaces.
   */
  public void writeSuccessSubmit(PrintWriter writer)
  {
    writer.println();
    writer.print("    ");
    writer.print(i18n.core("thanks_for_question_message"));
    writer.println();
    writer.print("");
  }

  /**
   * Calls finishedLoading, a script function not defined in this class's inline script, once the
   * page body has been written.
   */
  public void writeReloadOriginal(PrintWriter writer)
  {
    writer.println();
    writer.println("    <script type=\"text/javascript\" language=\"Javascript\">");
    writer.println("      finishedLoading();");
    writer.println("    </script>");
    writer.print("");
  }

  /**
   * Closes body and html; the last tag is printed without a trailing line break.
   */
  public void writeEnd(PrintWriter writer)
  {
    writer.println(" ");
    writer.println("  </body> ");
    writer.print("</html>");
  }

}
