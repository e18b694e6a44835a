/*
 * Serves Ajax calls chosen by the URL's method parameter and writes each reply to the context's
 * writer. The getMilestoneLabelNames call builds a project from p(0), sorts its active label names
 * into lists by prefix, and passes the map to AjaxUtil.print. hello prints a fixed greeting, and
 * any other name is echoed back as an escaped, single-quoted string.
 */
package com.solsavia.sdk;

import com.bralatix.ajax.AjaxRPC;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.AjaxUtil;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class CustomAjaxRPC extends AjaxRPC {
  public CustomAjaxRPC(ViewAssembly assembly) {
    super(assembly);
  }

  public int getVolumeIndex() {
    return 0;
  }

  public void generate()
    throws IOException
  {
    CTractionUrl url = context.getUrl();

    PrintWriter out = context.getWriter();

    // With no method parameter no branch runs and only the flush below happens, so the reply is
    // empty. The first name is matched ignoring case, while hello must match exactly.
    String method = SimpleProperties.loadString(url, "method", null);

    if(method != null) {
      if (method.equalsIgnoreCase("getMilestoneLabelNames")) {
        String pname = p(0);
        this.getMilestoneLabelNames(out, pname);
      }
      else if(method.equals("hello")) {
        // The response's writer is already taken, so the text goes through the response's
        // TractionWriter, which writes to it.
        context.getResponse().getTractionWriter().println("Hello from SBK custom Ajax RPC dispatcher!");
      } else {
        out.print("'Unknown method: " + escapeJsString(method) + "'");
      }
    }

    out.flush();
  }

  private static String escapeJsString(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
          || c < 0x20 || c == (char) 0x2028 || c == (char) 0x2029) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public void getMilestoneLabelNames(PrintWriter out, String pname) throws IOException {
    Project project = context.getSdkFactory().createProject(pname);

    AjaxUtil.print(out, this.getMilestoneLabelNames(project));
  }

  public static final String[] MILESTONE_LABEL_NAME_PREFIXES = {"milestone", "manager", "sponsor", "priority", "category", "phase"};
  protected HashMap<String, ArrayList<HashMap<String, String>>> getMilestoneLabelNames(Project project) {
    // Every prefix gets an empty list first, so all six keys are present even when the project is
    // invalid or not readable.
    HashMap<String, ArrayList<HashMap<String, String>>> milestoneLabelInfo = new HashMap<String, ArrayList<HashMap<String, String>>>();
    for( String prefix : MILESTONE_LABEL_NAME_PREFIXES ) {
      ArrayList<HashMap<String, String>> labelNameList = new ArrayList<HashMap<String, String>>();
      milestoneLabelInfo.put(prefix, labelNameList);
    }

    if(project.isValid() && context.getSecurityManager().checkReadQ(project)) {
      LabelNameSet set = project.getLabelNames(context);

      for (LabelNameIterator iter = set.getActive(); iter.hasNext();) {
        LabelName cur = iter.nextLabelName();

        String shortName = cur.getShortName();
        boolean matched = false;

        for(int i = 0; i < MILESTONE_LABEL_NAME_PREFIXES.length && !matched; i++) {
          String prefix = MILESTONE_LABEL_NAME_PREFIXES[i];
          // The regex needs the prefix, a colon and at least one more character, so phase:beta
          // goes into the phase list while a bare phase: or phasebeta is skipped. Setting matched
          // on the first hit keeps each name in one list only.
          if( shortName.matches("^"+prefix + ":.+$") ) {
            HashMap<String, String> ln = new HashMap<String, String>();

            String rapidSelectorFormat = cur.getRapidSelectorFormat(project);

            ln.put("rapidselectorformat", rapidSelectorFormat);
            ln.put("shortname", shortName);
            milestoneLabelInfo.get(prefix).add(ln);

            matched = true;
          }
        }
      }
    }

    return milestoneLabelInfo;
  }
}
