/*
 * Answers a ratings request given in URL parameters. generate reads the method parameter, and
 * do_method turns it into a list of result maps built by getScore or setVote through data. The
 * list is written as JSON unless a redirect parameter names a local target, in which case the
 * browser is redirected instead. The method always runs before the redirect is considered, so a
 * set call takes effect either way.
 */
package com.bralatix.ajax;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * I return test data.
 *
 */
public class RatingsRPC extends TractionView {

    public static final String KEY_METHOD = "method";
    public static final String KEY_REDIRECT = "redirect";

    public static final String KEY_FQID = "fqid";
    public static final String KEY_VOTE = "vote";
    public static final String KEY_FORMAT = "format";
    public static final String KEY_COUNT = "count";
    public static final String KEY_MSG = "msg";

    public static final String METHOD_GET = "get";
    public static final String METHOD_SET = "set";


    public void generate()
           throws IOException
    {
        CTractionUrl url = context.getUrl();
        String method = url.getParameter(KEY_METHOD);

        Object result = do_method(method, url);

        // A redirect that fails isLocalRedirect is dropped, so the request falls back to the JSON
        // response instead of sending the browser elsewhere.
        String redirect = SimpleProperties.loadString(url, KEY_REDIRECT, null);
        if (redirect != null && !isLocalRedirect(redirect)) {
            redirect = null;
        }

        if (redirect == null) {
            PrintWriter out = context.getWriter();
            JSONUtil.print(out, result);
            out.flush();
            out.close();
        }
        else if (redirect != null) {
            context.getResponse().sendRedirect(redirect);
        }
    }


    private static boolean isLocalRedirect(String target)
    {
        // Protocol-relative targets and any target containing a backslash are rejected before
        // parsing.
        if (target.startsWith("//") || target.indexOf('\\') >= 0) {
            return false;
        }
        try {
            URI uri = new URI(target);
            // Local means the target has neither a scheme nor a host part: "/ratings?x=1" passes,
            // a target starting with a scheme such as "https:" fails, and text that URI cannot
            // parse also fails.
            return uri.getScheme() == null && uri.getRawAuthority() == null;
        }
        catch (URISyntaxException e) {
            return false;
        }
    }


    private Object do_method(String method, GetProperty params)
    {
        ArrayList<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

        if (METHOD_GET.equals(method)) {

            ArrayList<String> fqids = new ArrayList<String>();
            SimpleProperties.loadList(params, KEY_FQID, fqids, 1);

            for (String fqidStr : fqids) {

                // Text that does not parse as a number becomes -1, so it is skipped along with any
                // negative id; for example, the values "12", "abc" and "-3" give one result, for
                // 12.
                long fqid = NativeTypeConversion.string2long(fqidStr, -1L);

                if (fqid >= 0) {
                    Map<String, Object> cur = getScore(fqid);
                    if (cur != null)
                        results.add(cur);
                }
            }
        }
        else if (METHOD_SET.equals(method)) {

            // A set needs an fqid, and when it is missing the -1 default leaves the list empty;
            // vote defaults to 0 and format to 1.
            long fqid = SimpleProperties.loadLong(params, KEY_FQID, -1L);
            int vote = SimpleProperties.loadInt(params, KEY_VOTE, 0);
            int format = SimpleProperties.loadInt(params, KEY_FORMAT, 1);
   
            if (fqid != -1) {
                Map<String, Object> cur = setVote(fqid, vote, format);
                if (cur != null)
                    results.add(cur);
            }
        }

        // A missing or unrecognized method returns an empty list.
        return results;
    }

    
    public Map<String, Object> getScore(long fqid)
    {
        // Returns the same fixed values for any fqid, echoing only the id, with a null message.
        double vote = 1.0;
        double score = 2.5;
        int format = 1;
        int count = 115;
        String msg = null;

        System.err.println("Got vote=" + vote + ", score=" + score + ", format=" + format + " for fqid=" + fqid);

        return data(fqid, vote, score, count, format, msg);
    }
    
    
    public Map<String, Object> setVote(long fqid, double vote, int format)
    {
        // The incoming vote does not affect the score: the result carries the given vote and
        // format with a fixed score of 4.0, a count of 116 and a confirmation message.
        double newscore = 4.0;
        int count = 116;
        String msg = "You voted!";

        System.err.println("Set vote=" + vote + " for fqid=" + fqid + ", format=" + format + ", newscore=" + newscore);

        return data(fqid, vote, newscore, count, format, msg);
    }


    private Map<String, Object> data(long fqid, double vote, double score, int count, int format, String msg)
    {
        // Builds six entries keyed by the constants above plus "score"; msg may be null.
        HashMap<String, Object> ret = new HashMap<String, Object>(3);

        ret.put(KEY_FQID, new Long(fqid));
        ret.put(KEY_VOTE, new Double(vote));
        ret.put("score", new Double(score));

        ret.put(KEY_FORMAT, new Integer(format));

        ret.put(KEY_COUNT, new Integer(count));

        ret.put(KEY_MSG, msg);

        return ret;
    }


    public int getVolumeIndex()
    {
        return 0;
    }


}
