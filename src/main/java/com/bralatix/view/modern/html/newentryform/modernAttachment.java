package com.bralatix.view.modern.html.newentryform;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * <p>attachment popup window
 *
 */
public class modernAttachment{

  //*************************************************************
  //Constructors
  //*************************************************************
  public modernAttachment(){
  }

  /**
   * Only the context is set here, and every size field stays null.
   */
  public modernAttachment(Context context){
    context_ = context;
  }

  /**
   * The string parameters are written into HTML attributes without escaping, so they should be
   * plain numbers, or a URL in the case of formAction.
   */
  public modernAttachment(Context context, String attach_width_px, String filename_size, String formAction,
			  String ldesc_cols, String ldesc_rows, String rdesc_cols, String rdesc_rows, String select_size){
    context_ = context;
    attach_width_px_ = attach_width_px;
    filename_size_ = filename_size;
    formAction_ = formAction;
    ldesc_cols_ = ldesc_cols;
    ldesc_rows_ = ldesc_rows;
    rdesc_cols_ = rdesc_cols;
    rdesc_rows_ = rdesc_rows;
    select_size_ = select_size;
  }

  public modernAttachment(String attach_width_px, String filename_size, String formAction,
			  String ldesc_cols, String ldesc_rows, String rdesc_cols, String rdesc_rows, String select_size){
    attach_width_px_ = attach_width_px;
    filename_size_ = filename_size;
    formAction_ = formAction;
    ldesc_cols_ = ldesc_cols;
    ldesc_rows_ = ldesc_rows;
    rdesc_cols_ = rdesc_cols;
    rdesc_rows_ = rdesc_rows;
    select_size_ = select_size;
  }

  //*************************************************************
  //Basic page ouput
  //*************************************************************

  /**
   * writes the whole page, using template placeholders for the values
   * @param out the PrintWriter to write to
   */
  public void display(PrintWriter out){
    // Each writer is passed a "#$...$" placeholder instead of real data, so the output is a
    // template whose tokens are filled in later. Every writer begins with its own println, which
    // keeps the sections on separate lines.
    writeOpen(out);
    writeStylesheetBlock(out, "#$block$");
    out.println("");
    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\">");
    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_standard.css\" type=\"text/css\">");
    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/basicstyles.css\" type=\"text/css\">");
    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\">");
    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\">");
    out.print("");
    writeAfterStylesheets(out, "#$useragentjs$");
    writeFormHidden(out, "#$name$", "#$value$");
    writeAttachHolder(out, "#$i$");
    writeStartJavaScript(out);
    writeNumAttaches(out, "#$num$");
    writeAttachInfo(out, "#$index$",
		    "#$filename$",
		    "#$mimetype$",
		    "#$localfname$",
		    "#$desc$",
		    "#$number$",
		    "#$isref$");
    writeEndJavaScript(out);
    writeAddAttachment(out, "#$fname$",
		       "#$local_fname$",
		       "#$desc$",
		       "#$mimetype$",
		       "#$number$",
		       "#$isref$"
		       );
    writeInit(out);
    writeEnd(out);
  }

  //*************************************************************
  //Methods that write out each individual section of the page.
  //*************************************************************

  /**
   * write out this part of page:
   * <pre>
<head>
<META http-equiv="Content-Type" content="text/html; charset=utf-8">
<title>TITLE</title>
   </pre>
   * @param o PrintWriter to write to
   */
  public void writeOpen(PrintWriter o){
    o.println();
    o.println("<head>");
    //Default meta tag
    o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");

    //Title of page
    o.print("<title>");
    o.print(i18n.core("modernAttachment_Edit_Attachments"));
    o.println("</title>");

    o.print("");
  }

  /**
   *  This function will write out the block of styleheets associated with the
   *  page.
   *  @param o      PrintWriter to write to
   *  @param block  the block of stylesheet links to write
   */
  public void writeStylesheetBlock(PrintWriter o, String block){
    o.print("");
    o.print(block);
    o.print("");
  }

  /**
   * write out the script includes, close the head, then write the body
   * with the attachment form (add file, attached files list, remove and
   * done buttons, and the fb_submit / fb_index hidden fields)
   * @param o PrintWriter to write to
   * @param useragentjs user agent script path
   */
  public void writeAfterStylesheets(PrintWriter o, String useragentjs){
    o.println();
    // VERSION_ is inserted right after /j/ in every script URL, giving paths such as
    // /j/<version>/images/modern/js/shared.js. The useragentjs and i18n_javascript_src values are
    // appended in the same way, so they should begin with "/".
    o.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/"); o.print(VERSION_); o.print(useragentjs); o.println("\" type=\"text/javascript\"></SCRIPT>");
    o.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/"); o.print(VERSION_); o.print(i18n.core("i18n_javascript_src")); o.println("\" type=\"text/javascript\"></SCRIPT>");
    o.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/"); o.print(VERSION_); o.println("/images/modern/js/waitforload2.js\" type=\"text/javascript\"></SCRIPT>");
    o.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/"); o.print(VERSION_); o.println("/images/modern/js/neshared.js\" type=\"text/javascript\"></SCRIPT>");
    o.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/"); o.print(VERSION_); o.println("/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT>");
    o.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/"); o.print(VERSION_); o.println("/images/modern/js/resize.js\" type=\"text/javascript\"></SCRIPT>");
    o.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/"); o.print(VERSION_); o.println("/images/modern/js/attachmentedit.js\" type=\"text/javascript\"></SCRIPT>");
    o.println("</head>");
    o.println();

    // The onLoad handler calls functions defined by attachmentedit.js and waitforload2.js, so
    // those script includes must stay ahead of the body.
    o.println("<body bgcolor=\"#666666\" text=\"#000000\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" onLoad=\"attachmentedit_setup_resize();waitforload_ready();\">");
    // The multipart/form-data encoding is required for the browser to upload the contents of the
    // fileText file input. formAction_ is written into the action attribute as given.
    o.print("<form name=\"fm\" method=\"post\" action=\""); o.print(formAction_); o.println("\" enctype=\"multipart/form-data\">");

    o.println("            <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#eeeeee\" >");
    o.println("              <tr> ");
    o.println("                <td> <!-- <a href=\"../foo\"><img src=\"/images/modern/icons/whatsthis.gif\" width=\"11\" height=\"11\" border=\"0\" align=\"right\"></a> --> ");
    o.println("                  <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
    o.println("                    <tr> ");
    o.println("                      <td><span class=\"content\"><img src=\"/images/modern/icons/ic_attach.gif\" width=\"18\" height=\"16\" align=\"top\" hspace=\"2\" vspace=\"3\"></span></td>");

    o.print("                      <td nowrap class=\"size3\"><b class=\"sansblacknoline\">"); o.print(i18n.core("modernAttachment_Edit_Attachments")); o.println(" </b></td>");

    o.println("                    </tr>");
    o.println("                  </table>");
    o.println("                </td>");
    o.println("              </tr>");
    o.println("            </table>");
    o.println("            <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">");
    o.println("              <tr> ");
    o.println("                <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    o.println("              </tr>");
    o.println("              <tr> ");
    o.println("                <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    o.println("              </tr>");
    o.println("            </table>");
    o.println("            <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" bgcolor=\"#CCCCCC\">");
    o.println("              <tr> ");
    o.println("                <td valign=\"top\" rowspan=\"2\"> ");
    o.println("                  <table border=\"0\" cellspacing=\"0\">");
    o.println("                    <tr> ");

    o.println("                      <td align=\"right\" class=\"sansblacknoline\" nowrap><span class=\"size2\">&nbsp;</span></td>");
    o.print("                      <td align=\"left\" valign=\"bottom\" nowrap>&nbsp;<span class=\"sansblacknoline\"><span class=\"size2\">"); o.print(i18n.core("Add_a_New_Attachment")); o.println("</span></span></td>");

    o.println("                    </tr>");
    o.println("                    <tr> ");

    o.print("                      <td align=\"right\" class=\"sansblacknoline\" nowrap><span class=\"size2\">&nbsp;"); o.print(i18n.core("modernAttachment_Filename_label")); o.println("</span></td>");

    o.println("                      <td nowrap> ");

    o.print("                        <input type=\"file\" name=\"fileText\" width=\"");
      // Several layout values, including this width and the widths and styles of the Remove and
      // Done buttons, come from i18n.core, so each locale controls them.
      o.print(i18n.core("modernAttachment_fileText_width")); o.print("\" size=\"");
      o.print(filename_size_); o.println("\" class=\"size4\">");

    o.println("                        &nbsp; </td>");
    o.println("                    </tr>");
    o.println("                    <tr> ");

    o.print("                      <td align=\"right\" class=\"sansblacknoline\" nowrap valign=\"top\"><span class=\"size2\">&nbsp;");
      o.print(i18n.core("modernAttachment_Description_label")); o.println("</span></td>");

    o.println("                      <td nowrap> ");

    o.print("                        <textarea name=\"mdp_attachdesc\" cols=\"");
      o.print(ldesc_cols_); o.print("\" rows=\""); o.print(ldesc_rows_);
      o.println("\" class=\"size4\" wrap=\"virtual\"></textarea>");

    o.println("                        &nbsp; </td>");
    o.println("                    </tr>");
    o.println("                    <tr> ");
    o.println("                      <td align=\"right\" nowrap valign=\"top\">&nbsp;</td>");
    o.println("                      <td nowrap> ");

    o.print("                        <input type=\"button\" name=\"Submit222\" value=\"");
      o.print(i18n.core("modernAttachment_Add_File_button_text"));
      o.println("\" class=\"size3\" onClick=\"javascript:addAttachment()\" >");

    o.println("                      </td>");
    o.println("                    </tr>");
    o.println("                  </table>");
    o.println("                </td>");

    o.println("<!--                <td valign=\"bottom\"> &nbsp;&nbsp;<span class=\"size2\"><span class=\"sansblacknoline\">Add New Attachment:</span></span> </td>  -->");

    o.println("                <td bgcolor=\"#FFFFFF\" width=\"1\" rowspan=\"2\"></td>");

    o.print("                <td valign=\"bottom\" colspan=\"2\"> &nbsp;&nbsp;<span class=\"size2\"><span class=\"sansblacknoline\">");
      o.print(i18n.core("Attached_Files")); o.println("</span></span> </td>");

    o.println("              </tr>");
    o.println("              <tr> ");
    o.println("                <td valign=\"top\" nowrap> ");
    o.println("                  <table border=\"0\" cellspacing=\"0\">");
    o.println("                    <tr>");
    o.println("                      <td>");

    // attach_width_px_ must be a bare number, because "px" is appended to it both in the width
    // attribute and in the inline style: "200" gives width: 200px. With the two shorter
    // constructors, these size fields stay null and are printed as the text "null".
    o.print("                        <select name=\"attachSel\" size=\"");
      o.print(select_size_); o.print("\" width=\"");
      o.print(attach_width_px_); o.print("px\" style=\"width: ");
      // putDescription receives the selected row index and the toDescript textarea, which is
      // written just below.
      o.print(attach_width_px_); o.println("px\" class=\"size4\" onChange=\"javascript:putDescription(this.selectedIndex, document.fm.toDescript)\">");
    o.println("                        </select>");
    o.println("                      </td>");
    o.println("                    </tr>");
    o.println("                    <tr>");
    o.println("                      <td>");

    o.print("                        <textarea name=\"toDescript\" cols=\"");
      o.print(rdesc_cols_); o.print("\" rows=\""); o.print(rdesc_rows_);
      o.println("\" class=\"size4\" wrap=\"virtual\"></textarea>");

    o.println("                      </td>");
    o.println("                    </tr>");
    o.println("                    <tr>");
    o.println("                      <td>");

    o.print("                        <input type=\"button\" name=\"Submit622\" value=\"");
      o.print(i18n.core("modernAttachment_Remove_button_text"));
      o.print("\" class=\"size3\" width=\"");
      o.print(i18n.core("modernAttachment_Remove_button_width"));
      o.print("\" style=\"");
      o.print(i18n.core("modernAttachment_Remove_button_style"));
      // removeAttachment receives the selected index, which is -1 when no row of attachSel is
      // selected.
      o.println("\" onClick=\"javascript:removeAttachment(document.fm.attachSel.selectedIndex)\">");

    o.println("                      </td>");
    o.println("                    </tr>");
    o.println("                  </table>");
    o.println("                </td>");
    o.println("                <td valign=\"top\"> ");
    o.println("                </td>");
    o.println("              </tr>");
    o.println("            </table>");
    o.println("            <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\">");
    o.println("              <tr> ");
    o.println("                <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    o.println("              </tr>");
    o.println("              <tr> ");
    o.println("                <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    o.println("              </tr>");
    o.println("              <tr> ");
    o.println("                <td height=\"6\" bgcolor=\"#999999\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    o.println("              </tr>");
    o.println("              <tr> ");
    o.println("                <td align=\"center\" bgcolor=\"#999999\"> ");

    o.print("                  <input type=\"button\" name=\"Submit4\" value=\"");
      o.print(i18n.core("modernAttachment_Done_button_text"));
      o.print("\" class=\"size3\" onClick=\"javascript:done();\" width=\"");
      o.print(i18n.core("modernAttachment_Done_button_width"));
      o.print("\" style=\"");
      o.print(i18n.core("modernAttachment_Done_button_style"));
      o.println("\">");


    o.println("                  &nbsp; ");
    o.println("\t\t  <!--");
    o.println("                  <input type=\"button\" name=\"Submit42\" value=\"Cancel\"");
    o.println("                  class=\"size2\" onClick=\"javascript:cancel()\" width=\"70px\" style=\"width: 70px\">");
    o.println("\t\t  -->");
    o.println("                </td>");
    o.println("              </tr>");
    o.println("              <tr> ");
    o.println("                <td height=\"6\" bgcolor=\"#999999\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    o.println("              </tr>");
    o.println("            </table>");
    // fb_submit and fb_index are written with no value. They are sent with the form only after
    // something on the page sets them.
    o.println("<input type=\"hidden\" name=\"fb_submit\">");
    o.println("<input type=\"hidden\" name=\"fb_index\">");
    o.print("");
  }

  /**
   * write out this part of page
   * <pre>
     &lt;input type="hidden" name="NAME" value="VALUE"&gt;
   * </pre>
   * @param o PrintWriter to write to
   * @param name name attribute for the data
   * @param value new value for the data
   */
  public void writeFormHidden(PrintWriter o, String name, String value){
    o.println();
    o.print("<input type=\"hidden\" name=\"");
    o.print(escapeHtmlAttr(name));
    o.print("\" value=\"");
    o.print(escapeHtmlAttr(value));
    o.println("\">");
    o.print("");
  }

  /**
   * write out this part of page:
   * <pre>
<input type="hidden" name="h_attachmentsI.fname" value="">
<input type="hidden" name="h_attachmentsI.mimetype" value="">
<input type="hidden" name="h_attachmentsI.localfname" value="">
<input type="hidden" name="h_attachmentsI.desc" value="">
<input type="hidden" name="h_attachmentsI.number" value="">
<input type="hidden" name="h_attachmentsI.isref" value="">
   * </pre>
   * @param o PrintWriter to write to
   * @param i attachment index
   */
  public void writeAttachHolder(PrintWriter o, String i){
    o.println();
    // The index is escaped once and then reused for all six names, giving names such as
    // h_attachments3.fname through h_attachments3.isref.
    i = escapeHtmlAttr(i);

    o.print("<input type=\"hidden\" name=\"h_attachments"); o.print(i); o.println(".fname\" value=\"\">");
    o.print("<input type=\"hidden\" name=\"h_attachments"); o.print(i); o.println(".mimetype\" value=\"\">");
    o.print("<input type=\"hidden\" name=\"h_attachments"); o.print(i); o.println(".localfname\" value=\"\">");
    o.print("<input type=\"hidden\" name=\"h_attachments"); o.print(i); o.println(".desc\" value=\"\">");
    o.print("<input type=\"hidden\" name=\"h_attachments"); o.print(i); o.println(".number\" value=\"\">");
    o.print("<input type=\"hidden\" name=\"h_attachments"); o.print(i); o.println(".isref\" value=\"\">");
    o.print("");
  }

  /**
   * write out this part of page:
   * <pre>
    <script TYPE="text/javascript" language="JavaScript1.2">

   * </pre>
   * @param o PrintWriter to write to
   */
  public void writeStartJavaScript(PrintWriter o){
    o.println();
    o.println();

    o.println("<script TYPE=\"text/javascript\" language=\"JavaScript1.2\">");
    o.print("");
  }

  /**
   * write out this part of page:
   * <pre>
attachArray_ = new Array(NUM);
   * </pre>
   * @param o PrintWriter to write to
   * @param num number of attachments
   */
  public void writeNumAttaches(PrintWriter o, String num){
    o.println();

    // num is written as given into the Array constructor. A single numeric value such as "3" sets
    // the array length, e.g. new Array(3).
    o.print("attachArray_ = new Array("); o.print(num); o.println(");");
    o.print("");
  }

  /**
   * write out this part of page:
   * <pre>
attachArray_[INDEX] = new Array(6);
   * attachArray_[INDEX][0] = "filename";
   * attachArray_[INDEX][1] = "mimetype";
   * attachArray_[INDEX][2] = "localfname";
   * attachArray_[INDEX][3] = "desc";
   * attachArray_[INDEX][4] = "number";
   * attachArray_[INDEX][5] = "isref";
   * </pre>
   * @param o PrintWriter to write to
   * @param index array index
   * @param filename filename
   * @param mimetype mime type
   * @param localfname local filename
   * @param desc description
   * @param number attachment number
   * @param isref reference flag
   */
  public void writeAttachInfo(PrintWriter o, String index, String filename, String mimetype, String localfname, String desc, String number, String isref){
    o.println();
    // Each row has exactly six slots, and the column order (0 filename … 5 isref) must match the
    // temp array built in writeAddAttachment and whatever reads attachArray_ in the page scripts.
    // Only the cell values go through escapeJsString; index is written as given.
    o.print("attachArray_["); o.print(index); o.println("] = new Array(6);");
    o.print("attachArray_["); o.print(index); o.print("][0] = \""); o.print(escapeJsString(filename)); o.println("\";");
    o.print("attachArray_["); o.print(index); o.print("][1] = \""); o.print(escapeJsString(mimetype)); o.println("\";");
    o.print("attachArray_["); o.print(index); o.print("][2] = \""); o.print(escapeJsString(localfname)); o.println("\";");
    o.print("attachArray_["); o.print(index); o.print("][3] = \""); o.print(escapeJsString(desc)); o.println("\";");
    o.print("attachArray_["); o.print(index); o.print("][4] = \""); o.print(escapeJsString(number)); o.println("\";");
    o.print("attachArray_["); o.print(index); o.print("][5] = \""); o.print(escapeJsString(isref)); o.println("\";");
    o.print("");
  }

  /**
   * write out this part of page:
   * <pre>
&lt;input type="hidden" name="add_fname" value="FNAME">
&lt;input type="hidden" name="add_localfname" value="LOCAL_FNAME">
&lt;input type="hidden" name="add_desc" value="DESC">

&lt;script TYPE="text/javascript" language="JavaScript1.2">

var temp = new Array(6);
temp[0] = document.fm.add_fname.value;
temp[1] = "MIMETYPE";
temp[2] = document.fm.add_localfname.value;
temp[3] = document.fm.add_desc.value;
temp[4] = "NUMBER";
temp[5] = "ISREF";

if(checkParent()){
   window.opener.addAttachment(temp);
}

&lt;/script>
   * </pre>
   * @param o PrintWriter to write to
   * @param fname filename
   * @param local_fname local filename
   * @param desc description
   * @param mimetype mime type
   * @param number attachment number
   * @param isref reference flag
   */
  public void writeAddAttachment(PrintWriter o, String fname, String local_fname, String desc, String mimetype, String number, String isref){
    // The three hidden inputs must be written before the script below, because that script reads
    // document.fm.add_fname and the others while the page is still being parsed. These three
    // values reach JavaScript through the DOM, so HTML escaping is enough for them. The values
    // placed directly into string literals need escapeJsString instead.
    o.println();
    o.print("<input type=\"hidden\" name=\"add_fname\" value=\""); o.print(escapeHtmlAttr(fname)); o.println("\">");
    o.print("<input type=\"hidden\" name=\"add_localfname\" value=\""); o.print(escapeHtmlAttr(local_fname)); o.println("\">");
    o.print("<input type=\"hidden\" name=\"add_desc\" value=\""); o.print(escapeHtmlAttr(desc)); o.println("\">");
    o.println();
    o.println("<script TYPE=\"text/javascript\" language=\"JavaScript1.2\">");
    o.println();
    o.println("var temp = new Array(6);");
    o.println("temp[0] = document.fm.add_fname.value;");

    o.print("temp[1] = \""); o.print(escapeJsString(mimetype)); o.println("\";");

    o.println("temp[2] = document.fm.add_localfname.value;");
    o.println("temp[3] = document.fm.add_desc.value;");

    o.print("temp[4] = \""); o.print(escapeJsString(number)); o.println("\";");

    o.print("temp[5] = \""); o.print(escapeJsString(isref)); o.println("\";");
    o.println();
    // The new attachment is passed to the opener window only when checkParent() allows it. The six
    // slots of temp follow the same order as the attachArray_ rows: fname, mimetype, localfname,
    // desc, number, isref.
    o.println("if(checkParent()){");
    o.println("   window.opener.addAttachment(temp);");
    o.println("}");
    o.println();
    o.println("</script>");
    o.print("");
  }

  /**
   * write out this part of page:
   * <pre>
&lt;script TYPE="text/javascript" language="JavaScript1.2">
init();
&lt;/script>
   * </pre>
   * @param o PrintWriter to write to
   */
  public void writeInit(PrintWriter o){
    o.println();
    o.println();
    o.println("<script TYPE=\"text/javascript\" language=\"JavaScript1.2\">");
    o.println("init();");
    o.println("</script>");
    o.print("");
  }

  /**
   * write out this part of page:
   * <pre>
&lt;/script>
   * </pre>
   * @param o PrintWriter to write to
   */
  public void writeEndJavaScript(PrintWriter o){
    o.println();
    o.println();
    o.println("</script>");
    o.print("");
  }

  /**
   * write out this part of page:
   * <pre>
</form>
</body>
</html>
   * </pre>
   * @param o PrintWriter to write to
   */
  public void writeEnd(PrintWriter o){
    o.println();
    o.println();

    o.println("</form>");
    o.println("</body>");

    // print is used here instead of println, so the page ends without a trailing newline.
    o.print("</html>");
  }

  //*************************************************************
  //Constructor Assignments
  //*************************************************************
  private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
  /**
   * context_ is stored by two of the constructors, but nothing in this class reads it.
   */
  private Context context_ = null;

  private String attach_width_px_ = null;
  private String filename_size_ = null;
  private String formAction_ = null;
  private String ldesc_cols_ = null;
  private String ldesc_rows_ = null;
  private String rdesc_cols_ = null;
  private String rdesc_rows_ = null;
  private String select_size_ = null;

  /**
   * Escapes the five characters that matter inside a double-quoted HTML attribute, e.g. He said
   * "a&b" becomes He said &quot;a&amp;b&quot;. The '&' case must stay in the switch because every
   * other replacement depends on it. A null input returns null, and PrintWriter.print then writes
   * the text "null".
   */
  private static String escapeHtmlAttr(String s){
    if(s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for(int k = 0; k < s.length(); k++){
      char c = s.charAt(k);
      switch(c){
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String escapeJsString(String s){
    if(s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for(int k = 0; k < s.length(); k++){
      char c = s.charAt(k);
      switch(c){
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\'': sb.append("\\'"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          // Four hex digits always suffice here, since a Java char is a single UTF-16 unit of at
          // most 0xFFFF.
          if(c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029'){
            sb.append(String.format("\\u%04X", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

}
