/*
 * Extends the new-article flow to comments. The only target is the comment id from the form, and
 * the first target is passed to createNewComment. The post project is the form's project if the
 * user may comment there on the target. Failing that, it is the target project's default project
 * for comments if permitted, and otherwise null. The flags notarget, unauthorized and
 * invalidtarget, plus the comment target text, are then published as edit variables.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public class NewComment extends NewArticle {
    public NewComment(Configuration config)
    {
        super(config);
    }


    @Override
    public EditTag.EditTagDataWrapper createEditTagDataWrapper(final Scope scope) {
        return new NewCommentDataWrapper(this, scope);
    }
    
    public class NewCommentDataWrapper extends NewArticleDataWrapper
    {
    public final static String VAR_EDIT_COMMENT_TARGET = "edit.comment.target";

        
    public NewCommentDataWrapper(EditTag edittag, Scope scope)
        {
            super(edittag, scope);
        }

    @Override
    public void tryInit(Scope scope)
    {
        // All flags are cleared before setTargets runs, so each init reports only its own outcome.
        notarget = false;
        unauthorized = false;
        invalidtarget = false;
        setTargets(scope);

        // With null or empty targets no comment is created and only notarget is raised.
        if(targets != null && targets.length != 0)
        {
            try
            {
                ne = context.getSdkFactory().createNewComment(
                        this.getPostProject(),
                        targets[0],
                        context);
            }
            catch(TractionSecurityException ae)
            {
                // Handled like the article case: bail only when denied="login", and unauthorized
                // is set either way.
                String denied = edittag.getAttributeValue( "denied", scope, "error" );
                if ( denied.equals("login") )
                {
                    try
                    {
                        ae.bail( context );
                    }
                    catch(IOException e)
                    {}
                }
                unauthorized = true;
            }
            catch(EntryOutOfRangeException eore)
            {
                // A target outside the valid entry range sets invalidtarget, not unauthorized.
                invalidtarget = true;
            }
        }
        else
        {
            notarget = true;
        }
    }
    
    @Override
    protected TractionId[] getTargets(Scope scope)
    {
        // Yields at most one target, the form's comment id, or null, which tryInit reports as
        // notarget.
        if(formdata.commentid != null)
        {
            return new TractionId[] { formdata.commentid };
        }
        else
        {
            return null;
        }
    }

    @Override
    protected Project getPostProject()
    {
        // Guards against targets[0] being null before any permission check or project lookup uses
        // it.
        if(targets == null || targets.length == 0 || targets[0] == null)
        {
            return null;
        }
        
        if(formdata.project != null && context.getSecurityManager().checkCommentQ(targets[0], formdata.project))
        {
            return formdata.project;
        }

        else
        {
            // Example: if the form's project X fails checkCommentQ, the target project's default
            // project for comments Y is tried and used if the user may comment there.
            Project moderationTarget = targets[0].getProject().getDefaultProjectForComments(context);
            if(moderationTarget != null && context.getSecurityManager().checkCommentQ(targets[0], moderationTarget))
            {
                return moderationTarget;
            }
            else // cannot write to comment target directly or via this project's moderation settings
            {
                return null;
            }
        }
    }

    @Override
    protected void setCustomVariables(Scope scope) {
        super.setCustomVariables(scope);
        
        // Dereferences ne and its comment target, so this assumes tryInit created the comment.
        scope.setVariable(VAR_EDIT_COMMENT_TARGET, this.ne.getCommentTarget().toString());
    }
    
    @Override
    protected void setCustomErrorConditions(Scope scope) {
        scope.setVariable("edit.unauthorized", Boolean.toString(unauthorized));
        scope.setVariable("edit.invalidtarget", Boolean.toString(invalidtarget));
                        
        scope.setVariable("edit.notarget", Boolean.toString(notarget));
               // No target clears the target variable. An invalid target is shown as the project
               // name followed directly by the entry number, so project "dev" and entry 42 give
               // "dev42".
               if (notarget) {
                   scope.setVariable(VAR_EDIT_COMMENT_TARGET, "");
               } else if (invalidtarget) {
                   if (targets != null && targets.length > 0) {
                       String projectname = targets[0].getProject().getName();
                       int rec = targets[0].getEntry();
                       scope.setVariable(VAR_EDIT_COMMENT_TARGET, projectname + rec);
                   }
               }
        scope.setVariable("edit.erased", Boolean.toString(targeterased));
    }
  }
}
