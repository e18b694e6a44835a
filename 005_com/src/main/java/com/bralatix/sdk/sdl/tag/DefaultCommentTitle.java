package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Default title to use when posting a comment.
 * This will try to find the default comment title, 
 * or the one specified in the default attribute.
 * <br><br>
 * If there aren't any, nothing is printed.
 */
public class DefaultCommentTitle extends Tag {
    public DefaultCommentTitle(Configuration config) {
        super(config);
    }

    
    public static final String ATTR_COMMENT_TARGET = "target";
    
    public static final String ATTR_DEFAULT_TITLE = "default";

    /**
     * These are the parameters that are used to 
     * look for the "targetentry" when looking for the default
     * comment title. We check each of these in order until 
     * we find a value.
     */
    protected final static String[] TARGET_ID_PARAMETERS = 
    {"curentry","curitem"};

    /**
     * Finds the comment target, and any default title
     * to print that out. By default, if no set default or 
     * default comment title is found we don't print
     * anything.
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Context context = scope.getContext();
        TractionId[] ids = null;
        String id = getAttributeValue(ATTR_COMMENT_TARGET, scope, null);
        
        if (id != null) {
            // An explicit target wins; the URL parameters are consulted only if it yields no ids.
            ids = context.getRapidSelector().parseTractionIds(id);
        } 
        
        // look for targetitem
        int i = 0;
        // Stops at the first parameter that parses to at least one id, trying "curentry" before
        // "curitem".
        while ((ids == null || ids.length == 0) 
                && i < TARGET_ID_PARAMETERS.length) {
            id = context.getUrl().getParameter(TARGET_ID_PARAMETERS[i]);
            ids = context.getRapidSelector().parseTractionIds(id);
            i++;
        }
        
        // couldn't find in url params, pick up from selected
        if (ids == null || ids.length == 0) {
           // Last fallback is the entries selected in the URL, which may still be null or empty.
           ids = context.getUrl().getEntries(); 
        }

        String title = null;
        
        if (ids != null && ids.length > 0) {
            try {
                // Only the first id and the first project allowing comments are used.
                Project[] commentTargetProjs = scope.getContext().getJournal().getProjects(scope.getContext()).getPostComment(ids[0].getProject());
                
                if (commentTargetProjs.length > 0) {
                    NewEntry ne = context.getSdkFactory().createNewComment(commentTargetProjs[0], ids[0], context);
                    title = ne.getTitle();
                }
            } 
            catch (Exception e) {
            }
        }
        
        if (title == null) {
            String defaulttitle = getAttributeValue(ATTR_DEFAULT_TITLE, scope, null);
            if (defaulttitle != null) {
                title = defaulttitle;
            }
        }
        
        if (title != null) {
            out.print(title);
        }
    }
}
