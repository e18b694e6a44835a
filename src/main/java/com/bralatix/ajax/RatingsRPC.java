/*
 * Answers ratings requests: reads the "method" URL parameter, dispatches "get" or "set", and
 * collects one result map per item into a list. It then either writes that list as JSON or, when a
 * "redirect" parameter passes localRedirect, sends an HTTP redirect instead. "get" accepts several
 * fqid values, while "set" takes one fqid plus vote and format. Every result map is built by data
 * with the keys fqid, vote, score, format, count and msg.
 */
package com.bralatix.ajax;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Ratings voting AJAX stub
 *
 */
public class RatingsRPC extends TractionView
{
    /**
     * Request parameter names; KEY_FQID, KEY_VOTE, KEY_FORMAT and KEY_MSG also serve as keys in
     * the maps built by data.
     */
    public static final String KEY_METHOD = "method";
    public static final String KEY_REDIRECT = "redirect";
    public static final String KEY_FQID = "fqid";
    public static final String KEY_VOTE = "vote";
    public static final String KEY_FORMAT = "format";
    public static final String KEY_COUNT = "count";
    public static final String KEY_MSG = "msg";
    public static final String METHOD_GET="get";
    public static final String METHOD_SET="set";

    public RatingsRPC(ViewAssembly assembly)
    {
        super(assembly);
    }
    
    @Override
    public void generate() throws IOException
    {
        CTractionUrl url = context.getUrl();
        
        String method = url.getParameter(KEY_METHOD);
        // The method runs before the redirect is checked, so a "set" is applied even when the
        // response ends up being a redirect.
        Object result = do_method(method, url);
        String redirect = localRedirect(SimpleProperties.loadString(url,KEY_REDIRECT,null));
        if (redirect==null)
        {
            PrintWriter out = context.getWriter();
            JSONUtil.printObject(out, result);
            out.flush();
            out.close();
        }
        else if (redirect!=null)
        {                 
            // Only the redirect is sent; the computed result is not written to the body.
            context.getResponse().sendRedirect(redirect);
        }
    }
    
    /**
     * Accept only redirect targets that stay on this server (relative references).
     * @param target requested redirect target
     * @return the target, or null if it points elsewhere or cannot be parsed
     */
    private static String localRedirect(String target)
    {
        if (target == null)
        {
            return null;
        }
        // Network-path references and any target containing a backslash are rejected before URI
        // parsing is attempted.
        if (target.startsWith("//") || target.indexOf('\\') >= 0)
        {
            return null;
        }
        try
        {
            URI uri = new URI(target);
            // Anything with a scheme or authority is refused, so only path, query and fragment
            // references get through.
            if (uri.getScheme() != null || uri.getRawAuthority() != null)
            {
                return null;
            }
        }
        catch (URISyntaxException e)
        {
            return null;
        }
        return target;
    }
    
    /**
     * do the action 
     * @param method
     * @param params
     * @return the return value (a data structure that can be converted to JSON)
     */
    private Object do_method(String method, GetProperty params)
    {
        // An unknown or absent method matches neither branch and returns this list empty.
        ArrayList<Map<String,Object>> results = new ArrayList<Map<String,Object>>();
        if (METHOD_GET.equals(method))
        {
            ArrayList<String> fqids = new ArrayList<String>();
            SimpleProperties.loadList(params,KEY_FQID,fqids,1);
            for (String fqidStr : fqids)
            {
                // Unparseable ids become -1 and negative ids are skipped; "42" leads to
                // getScore(42), while "abc" is dropped.
                long fqid = NativeTypeConversion.string2long(fqidStr,-1);
                if (fqid>=0)
                {
                    Map<String,Object> cur = getScore(fqid);
                    if (cur!=null)
                    {
                        results.add(cur);
                    }
                }
            }
        }
        else if (METHOD_SET.equals(method))
        {
            // The fqid default of -1 is the only value rejected here; vote defaults to 0 and
            // format to 1 when absent.
            long fqid = SimpleProperties.loadLong(params,KEY_FQID,-1);
            int vote = SimpleProperties.loadInt(params,KEY_VOTE,0);
            int format = SimpleProperties.loadInt(params,KEY_FORMAT,1);
            if (fqid!=-1)
            {
                // The int vote is widened to double for setVote.
                Map<String,Object> cur = setVote(fqid,vote,format);
                if (cur!=null)
                {
                    results.add(cur);
                }
            }
        }
        return results;
    }
    
    /**
     * Get score
     * @param fqid
     * @return fqid, vote, score, count, format, msg
     */
    public Map<String,Object> getScore(long fqid)
    {
        // The score comes from fixed local values and is logged to standard error before being
        // packed by data.
        double vote = 1;        // YOUR VOTE
        double score = 2.5;      // AVERAGE
        int format = 1;
        int count = 115;
        String msg = null;
        System.err.println("Got vote="+vote+", score="+score+", format="+format+" for fqid="+fqid);
        return data(fqid,vote,score,count,format,msg);
    }
    
    /**
     * Set vote
     * @param fqid
     * @param vote
     * @param format
     * @return fqid, vote, score, count, format, msg
     */
    public Map<String,Object> setVote(long fqid, double vote, int format)
    {
        // your new score
        double newscore = 4.0;
        // The reply carries fixed count and score values together with the caller's vote and
        // format.
        int count = 116;
        String msg = "You voted!";
        System.err.println("Set vote="+vote+" for fqid="+fqid+", format="+format+", newscore="+newscore);
        return data(fqid,vote,newscore,count,format,msg);
    }
    
    /**
     * convert data to HashMap
     * @param fqid
     * @param vote
     * @param score
     * @param count
     * @param format
     * @param msg
     */
    private Map<String,Object> data(long fqid,double vote, double score, int count, int format, String msg)
    {
        // "score" and "count" are literal keys, and msg may be null, as it is for getScore.
        HashMap<String,Object> ret = new HashMap<String,Object>(3);
        ret.put(KEY_FQID, fqid);
        ret.put(KEY_VOTE, vote);
        ret.put("score", score);
        ret.put(KEY_FORMAT, format);
        ret.put("count", count);
        ret.put(KEY_MSG, msg);
        return ret;
    }
    
    @Override
    public int getVolumeIndex()
    {
        return 0;
    }
    
}
