/*
 * Edit tag for posting a new article, built around a data wrapper. tryInit asks the SDK factory
 * for a new entry in the project from getPostProject, and marks the wrapper unauthorized when that
 * fails with an AuthenticationException. setupNewEntryData then chooses plain-text or rich-text
 * mode. setCustomVariables publishes the project name, and setCustomErrorConditions publishes the
 * unauthorized flag.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public class NewArticle extends EditTag {
    public NewArticle(Configuration config)
    {
        super(config);
    }


    @Override
    public EditTag.EditTagDataWrapper createEditTagDataWrapper(final Scope scope) {
        return new NewArticleDataWrapper(this, scope);
    }
    
    public class NewArticleDataWrapper extends EditTag.EditTagDataWrapper
    {
        public NewArticleDataWrapper(EditTag edittag, Scope scope)
        {
            super(edittag, scope);
        }

        protected void tryInit(Scope scope)
        {
            // Reset on every init so a failure from an earlier init does not carry over.
            unauthorized = false;
            try
            {
                ne = context.getSdkFactory().createNewEntry(getPostProject(), context);
            }
            catch(AuthenticationException ae)
            {
                // The "denied" attribute defaults to "error". Only "login" triggers bail, any
                // IOException from bail is ignored, and unauthorized is set in either case.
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
        }
        
        /**
         * Yields null when the form names no project or the user may not author there, and
         * createNewEntry then receives a null project.
         */
        protected Project getPostProject()
        {
            if(formdata.project != null && context.getSecurityManager().checkAuthorQ(formdata.project))
            {
                return formdata.project;
            }
            else 
            {
                return null;
            }
        }

        @Override
        protected void setupNewEntryData() {
            super.setupNewEntryData();
            
            // Order of precedence: an edit_textonly URL parameter (any value) uses the form's
            // plaintextcontent, a processed form forces rich text, and otherwise the user's
            // "plaintextpost" preference decides, defaulting to false.
            if ( SimpleProperties.loadString(context.getUrl(), "edit_textonly", null) != null ) {
                
                // if the url explicitly asks for plain-text or html-rich-text, we override what else happens
                
                this.ne.setTextOnly( formdata.plaintextcontent );
            }
            else if ( formdata.processed ) {   
                
                // the form was processed
                
                this.ne.setTextOnly( false );
            }
            else {
                
                // user just clicked a link without form values, use preference settings

                boolean plaintextpreference = com.bralatix.sdk.props.SimpleProperties.loadBoolean( 
                        context.getUser().getUserPreferences().getProperties( context ),
                        "plaintextpost",
                        false );
                
                this.ne.setTextOnly( plaintextpreference );
            }
        }

        @Override
        protected void setCustomVariables(Scope scope) {
            // With no project the variable is set to an empty string rather than left unset, so
            // templates can always read it.
            if(this.ne.getProject() != null)
            {
                scope.setVariable("edit.projectname", this.ne.getProject().getName());
            }
            else
            {
                scope.setVariable("edit.projectname", "");
            }
        }
        
        @Override
        protected void setCustomErrorConditions(Scope scope) {
            scope.setVariable("edit.unauthorized", Boolean.toString(unauthorized));
        }
    }
    
}
