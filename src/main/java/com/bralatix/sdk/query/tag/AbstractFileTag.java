/*
 * Resolves a file through the subclass's getFile and, when one is found, makes it the scope's
 * current file and document and reports true so the tag body runs. Before returning it may
 * validate the file, and for a tag marked "main" it registers the file and a journal request for
 * the file's project on the view. Authentication failures go to handleAuthException; load failures
 * and runtime exceptions go to handleOtherException. In both cases the message is stored in the
 * file.error variable, unless handling throws first, and isTrue returns false. evalTrueChildren
 * times the body only for file-list views.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.Predicate;

public abstract class AbstractFileTag extends BooleanScopeTag
{
	
	/**
	 * When true, the file is always validated, becomes the view's main file, and any error message
	 * is also added to the view.
	 */
	public static final String ATTR_MAIN = "main";
	
	/**
	 * Only the exact value "error" makes handleOtherException throw; any other value, or none
	 * (read as "ignore"), stores the message in file.error instead.
	 */
	public static final String ATTR_OTHER_ERROR = "otherError";
	
	private static final String ATTR_VALIDATE = "validate";
	private static final String ATTR_REQUIRED_TYPE = "requiredType";
	
	/**
	 * Scope variable set only on the exception paths, so a body can tell a failed lookup from a
	 * missing file, which sets nothing.
	 */
	private static final String VAR_FILE_ERROR = "file.error";
	
	public static final String ATTR_FOR_FILE_LIST_VIEW = "forFileListView";
	
	
	/**
	 * Sets both the scope's current file and the Entries current document, so file-based and
	 * document-based tags see the same object.
	 */
	public static final void setCurrentFile(Scope pScope, File pFile) {
		pScope.setCurrentFile(pFile);
		Entries.setCurrentDocument(pScope, pFile);
	}
	

    public AbstractFileTag(Configuration pConfig)
    {
        super(pConfig);
    }
    
    /**
     * Retrieves the current file, or {@code null} if there is none.
     */
    protected abstract File getFile(Scope pScope)
    throws AuthenticationException, DocumentLoadFailedException;

    @Override
    public final boolean isTrue(Scope pScope) {
        try {
            File file = getFile(pScope);
            // A missing file yields false with the scope untouched and no error variable.
            if (file == null) return false;
            
            // The current file is set before validation, so it stays in the scope even when
            // validation then fails.
            setCurrentFile(pScope, file);
            // A validation failure is a MessageException, which is unchecked (handleOtherException
            // throws it undeclared); it falls into the RuntimeException branch below.
            validateIfNecessary(pScope, file);
            
            if (isMainFileForView(pScope)) handleMainFile(pScope, file);
            
            return true;
        } catch(AuthenticationException ex) {
            handleAuthException(pScope, ex);
            return false;
        } catch (DocumentLoadFailedException | RuntimeException ex) {
            handleOtherException(pScope, ex);
            return false;
        }
    }
    
    @Override
    public final void evalTrueChildren(Scope pScope, PrintWriter pOut) throws IOException
    {
    	Timer tmr;
    	// Only forFileListView="true" records the metric; otherwise the no-op timer keeps the same
    	// try-with-resources shape.
    	if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FOR_FILE_LIST_VIEW, pScope), false)) {
    		tmr = Meter.documentsFileListMetadataJsonGenerate.getTimer();
    	}
    	else {
    		tmr = Timer.NO_OP;
    	}
        
    	// Closing the resource stops the timer even when a child throws.
    	try (Resource r = tmr.start()) {
            super.evalTrueChildren(pScope, pOut);
        }
    }

    @Override
    protected TractionRuntimeException createExceptionForDenied(Scope pScope, AuthenticationException pException)
    {
        // The message comes from getErrorMessage, which is null here unless a subclass overrides
        // it.
        return new FileNotFoundException(getErrorMessage(pScope, pException));
    }

    protected String getErrorMessage(Scope pScope, AuthenticationException pException)
    {
        return null;
    }

    protected boolean isMainFileForView(Scope pScope) {
        // Absent or unparseable values fall back to false.
        return (NativeTypeConversion.string2boolean(getAttributeValue(ATTR_MAIN, pScope, null), false));
    }
    
    protected final MessageException messageExceptionForInvalidFile(File pFile) {
        return new MessageException(i18n.core("file_other_message_invalid_file_url", new String[]{pFile.getDisplayURL(null)}));
    }

    protected boolean shouldValidate(Scope pScope) {
        // always validate "main"
        if (isMainFileForView(pScope)) {
            return true;
        }
        else
        {
            // Without a validate attribute the subclass default decides, which is false here;
            // validate="true" turns validation on for a non-main tag.
            boolean validate = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_VALIDATE, pScope), shouldValidateByDefault(pScope));
            if (validate) return true;
        }
        return false;
    }
    
    protected boolean shouldValidateByDefault(Scope pScope) {
        return false;
    }


    //// ENUMS FOR TAG ATTRIBUTES ////////////////////////////////////
    
    public enum FileType 
    {
        FILE(File::isFile),
        DIRECTORY(FileInfo::isDirectory),
        ANY(pFile -> true);
        
        private final Predicate<File> matcher;
        
        private FileType(Predicate<File> pMatcher) {
            matcher = pMatcher;
        }

        /**
         * The message follows the file's actual kind: a directory that failed means a file was
         * wanted, anything else gets the directory message. ANY never throws.
         */
        public final void checkMatchesX(File pFile) throws MessageException {
            if (!checkMatchesQ(pFile)) {
                if (pFile.isDirectory()) {
                    throw new MessageException(i18n.core("file_other_message_file_required", new String[]{pFile.getDisplayURL(null)}));
                }
                else {
                    throw new MessageException(i18n.core("file_other_message_directory_required", new String[]{pFile.getDisplayURL(null)}));
                }
            }
        }
        
        public final boolean checkMatchesQ(File pFile) {
            return matcher.test(pFile);
        }
    }
    

    protected FileType getRequiredFileType(Scope pScope) {
        // Without a requiredType attribute the ANY default applies, so only validity is checked.
        return ObjectsUtil.enumFromString(FileType.class, getAttributeValue(ATTR_REQUIRED_TYPE, pScope, null), FileType.ANY);
    }
    
    /**
     * Works on a copy() of the current journal request, then installs that same request as the
     * view's main request, the context default and the scope's current request. A file with no
     * project changes only the view's main file.
     */
    private final void handleMainFile(Scope pScope, File pFile) throws MessageException {
        // set the main file for the respective journal view
        pScope.getContext().getTractionView().setMainFile(pFile);
        
        // if possible try and set the main journal for the view and tweak
        // the journal request so that anything forced off our page will
        // go to the "main" journal if possible.
        Project fileProj = pFile.getProject();
        if (fileProj != null) {
            JournalRequest jrequest = pScope.getCurrentJournalRequest().copy();
            jrequest.setProject(fileProj);
            pScope.getContext().getTractionView().setMainJournalRequest(jrequest);
            
            pScope.getContext().setDefaultJournalRequest(jrequest);
            pScope.setCurrentJournalRequest(jrequest);
        }
    }
    
    /**
     * If defaultOnDenied throws, the file.error variable is never set, because it is assigned
     * last.
     */
    private final void handleAuthException(Scope pScope, AuthenticationException pEx) throws MessageException {
        // record the error on the page for the main file
        if (isMainFileForView(pScope)) pScope.getContext().getTractionView().addErrorMessage(pEx.getMessage());
        
        // let subclasses decide on any further handling
        defaultOnDenied(pScope, pEx);
        // and set a variable so subclasses (and attributes/includes) know what happened
        pScope.setVariable(VAR_FILE_ERROR, pEx.getMessage());
    }

    private final void validateIfNecessary(Scope pScope, File pFile) throws MessageException {
        if (!shouldValidate(pScope)) return;
        
        // Validity is checked before type, so an invalid file always gets the invalid-URL message.
        if (!pFile.isValid()) throw messageExceptionForInvalidFile(pFile);
        getRequiredFileType(pScope).checkMatchesX(pFile);
    }
    
    private final void handleOtherException(Scope pScope, Exception pEx) {
        String errorMessage = i18n.core("file_other_error_message", new String[]{pEx.getMessage()});
        String errorAction = getAttributeValue(ATTR_OTHER_ERROR, pScope, "ignore");

        // record it on the Page for display
        if (isMainFileForView(pScope)) pScope.getContext().getTractionView().addErrorMessage(errorMessage);
        // and either throw an exception or set a variable
        if (errorAction.equals("error")) {
            // Thrown from within isTrue's catch block, so it escapes isTrue rather than producing
            // false.
            throw new MessageException(errorMessage);
        }
        else {
            pScope.setVariable(VAR_FILE_ERROR, errorMessage);
        }
    }
    
    

}
