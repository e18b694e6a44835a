package com.bralatix.view.all;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileOrDirectoryAlreadyExistsException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.file.WebdavFileException;
import com.bralatix.sdk.file.WebdavFileRef;
import com.bralatix.sdk.http.UploadsFailedException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract superclass for file handling.
 */
public abstract class AbstractFileView extends TractionView
{
    
    
    /** Delete files and folders */
    public static final String METHOD_DELETE = "delete";
    
    /** Create folders */
    public static final String METHOD_MKDIR = "mkdir";
    
    /** Move files and folders */
    public static final String METHOD_MOVE = "move";
    
    /** Rename files */
    public static final String METHOD_RENAME = "rename";

    
    /** Takes a set of files sent in the request and puts each
        one in the folder specified via the url scope.
        The name of the uploaded file will be used to name
        the files located in the folder.
        See: {@link #PARAM_NAME_DESCRIPTION}. */
    public static final String METHOD_PUT = "put";
    
    /** Lock files */
    public static final String METHOD_LOCK = "lock";
    
    /** Unlock files */
    public static final String METHOD_UNLOCK = "unlock";
    
    /** Steal locks on files */
    public static final String METHOD_STEALLOCK = "steallock";
    
    /** Replace a file with the uploaded file */
    public static final String METHOD_REPLACE = "replace";
    
    public static final String METHOD_VERSION_CONTROL = "versioncontrol";
    
    /**  
     *  Checkin the files. 
     *
     */
    public static final String METHOD_CHECKIN = "checkin";
    
    /**  
     *  Checkout the files. 
     *
     */
    public static final String METHOD_CHECKOUT = "checkout";
    
    public static final String METHOD_UNCHECKOUT = "uncheckout";
    
    public static final String METHOD_UPDATEDESC = "updatedesc";
    
    /** Performs no file operation and returns an empty confirmation. */
    public static final String METHOD_GET = "get";
    
    public static final String METHOD_SEARCH = "search";
    
    /** Runs a numbered series of sub-methods.  See {@link #doMulti}. */
    public static final String METHOD_MULTI = "multi";
    
    public static final String METHOD_CLEARCACHES = "clearcaches";
    
    
    
    /**
     * Name to specify a new directory name.
     */
    protected static final String PARAM_NAME_NAME = "name";
    
    /** Where can the user be redirect to? */
    protected static final String PARAM_NAME_REDIRECT = "redirect";
    
    protected static final String PARAM_NAME_PERROR = "perror";
	
    protected static final String PARAM_NAME_VERSION_CONTROL_ON_REPLACE = "vc";
    
    protected static final String PARAM_NAME_CHECKIN_ON_REPLACE = "ci";

    /** 
     * Description of the file(s) to add. 
     */
    protected static final String PARAM_NAME_DESCRIPTION = "description";
    
    protected static final String PARAM_NAME_CHECKIN_COMMENT = "checkincomment";
    
    /**
     * Parameter name for the xml search criteria (DASL) in the search operator.
     */
    protected static final String PARAM_NAME_SEARCH_XML = "xml";

    

    /**
     * The default timeout value for locks in seconds: 24 hours.
     */
    public final static int DEFAULT_LOCK_TIMEOUT = 24 * 60 * 60;



    /**
     * Can be implemented to decide what to do with the result of the different
     * operations this class does.  Can be used to generate a dynamic response
     * to a web browser, can be used to send JSON from a javascript/rest command,
     * can be used to write out a tab-delimited string to something like a
     * flex call, can be used in different ways.
     */
    protected interface Result
    {
        public String getMethodName();
        
        /**
         * The url requested was a path to a file or folder somewhere.  Either
         * that path's file or folder didn't exist or we needed to lock or
         * checkin/checkout/uncheckout that file.  This is the path in that
         * case.
         */
        public String getRequestedPath();
        
        /**
         * If we moved/renamed/checkedin/etc we may have a different path now.  This will
         * either be the {@link #getRequestedPath()} or the changed path. 
         */
        public String getNewOrRequestedPath();
        
        /**
         * Returns true if whatever operation was being performed was successful.
         */
        public boolean wasSuccessful();
        
        /**
         * Whatever operation was being performed succeeded or had minor issues.  Whatever
         * happened, this can have a message to provide more feedback to the end user.
         */
        public String getConfirmationMessage();
        
        /**
         * If there was a problem doing what was requested then the most meaningful
         * exception is provided here. 
         */
        public Exception getError();
        
        /**
         * A non-fatal problem, the equivalent of the {@link #getError()} above.
         */
        public Exception getWarning();
        
        /**
         * {@link TractionException#getDefaultHttpResponseStatusCodeForError(Exception)}
         * describes this.
         */
        public int getHttpResponseStatusCode();
    }
    
    
    protected abstract static class AbstractResult
        implements Result
    {
        public final String methodName;
        public final String path;
        public String confirmationMessage;
        public Exception error;
        public Exception warning;
        public String newPath;
        
        /**
         * Can be set to give a hint to the user interface to put up a
         * prompt asking if the end user wants to force something to overwrite another
         * item.
         */
        public boolean prompt;
        
        public AbstractResult (String pMethodName,
                               String pPath)
        {
            methodName = pMethodName;
            path = pPath;
            confirmationMessage = null;
            error = null;;
            warning = null;
            newPath = null;
            prompt = false;
        }
        
        
        @Override
        public final String getMethodName ()
        {
            return methodName;
        }
        
        
        @Override
        public final String getRequestedPath ()
        {
            return path;
        }
        
        
        @Override
        public final String getNewOrRequestedPath ()
        {
            return Objects.toString (newPath, path);
        }

    
        @Override
        public final boolean wasSuccessful ()
        {
            if (error == null)
            {
                return true;
            }
            else
            {
                return false;
            }
        } //wasSuccessful()
        
        
        @Override
        public final String getConfirmationMessage ()
        {
            return confirmationMessage;
        }
        
        
        @Override
        public final Exception getError ()
        {
            return error;
        }

    
        @Override
        public final Exception getWarning ()
        {
            return warning;
        }
        
    
        @Override
        public final int getHttpResponseStatusCode ()
        {
            return TractionException.getDefaultHttpResponseStatusCodeForError (error);
        }
    }
    
    
    protected static final class SingleResult
        extends AbstractResult
    {
        public SingleResult (String pMethodName,
                             String pPath)
        {
            super (pMethodName, pPath);
        }
        
    } //SingleResult{}
    
    
    protected static final class MultiResult
        extends AbstractResult
    {
        public final ArrayList<SingleResult> results = new ArrayList<> ();
        
        public MultiResult (String pMethodName,
                            String pPath)
        {
            super (pMethodName, pPath);
        }
        
    } //MultiResult{}
    
    
    
    
    

    public AbstractFileView (ViewAssembly pAssembly)
    {
        super (pAssembly);
    } //AbstractFileView()
    
    
    
    
    @Override
    public final void generate ()
        throws IOException
    {
        try
        {
            generateImpl ();
        }
        finally
        {
            //Sweep up the files
            FileUtil.deleteTemporaryFiles (context);
        }
        
    } //generate()
    
    
    
    
    @Override
    public int getVolumeIndex ()
    {
        return 0;
    } //getVolumeIndex()
    
    
    
    
    private final void generateImpl ()
        throws IOException
    {
        //Make sure the request is valid.
        try
        {
            checkValidRequestX ();
        }
        catch (MessageException e)
        {
            //If the basics are not met, this is a relatively trivial error message.
            SingleResult errorResult = new SingleResult ("", "");
            errorResult.error = e;
            sendResponse (errorResult);
            return;
        }
        
        //Run the operation(s) described in the url.
        Result result = performRequestedOperations ();
        
        Debug.view.println ("File operations result: ", result);
        
        
        sendResponse (result);
        
    } //generateImpl()
    
    
    /**
     * If not valid, throw a message exception.
     */
    protected abstract void checkValidRequestX ()
        throws MessageException;
    
    
    /**
     * How we respond to a file operation depends on our child class. A
     * flash-based user interface would send a complex/tab-delimited message for
     * goodness sake, a web browser based one would just dump out a dynamic
     * confirmation message for goodness sake.
     */
    protected abstract void sendResponse (Result pResult)
        throws IOException;
    
    
    
    /**
     * The end user can specify one or multiple operations, see if they want any
     * debugging done, etc.  We perform it here and return a {@link Result}
     * so that the web browser can tell the user what to do next, or someone using
     * another client (flash/ajax) can parse the output of a {@link Result} and
     * continue as needed/wanted.
     */
    private final Result performRequestedOperations ()
    {
        //see if we have any debugging pauses before carrying out the request.
        sleepIfRequested ();
        
        //Perform the requested operation, and get a Result.
        Result result = doRequestedMethod (getMethod(), context.getUrl().toReadOnly());
        return result;
    } //performRequestedOperations()
    
    
    
    /**
     * We may call debugging logic to pause this request for a few seconds
     * before carrying out any file operation.
     */
    private final void sleepIfRequested ()
    {
        if (context.getServer().runningInDevMode() && SimpleProperties.loadBoolean (context.getUrl(), "sleep", false))
        {
            Debug.log.println ("Debug: pausing this file operation request for " + 20 + "s");
            ThreadsUtil.tryToSleep (20000);
        }
    } //sleepIfRequested()
    
    
    
    



    /**
     * Returns the method we were asked to run from toward the file or folder requested.
     * The query parameters in the {@link #context} contain the method we run.  
     */
    protected String getMethod ()
    {
        return SimpleProperties.loadString (context.getUrl (), "method");
    } //getMethod()
    
    
    
    
    protected String getRedirectUrl ()
    {
        return SimpleProperties.loadString (context.getUrl (), PARAM_NAME_REDIRECT);
    }


    protected String getPath (GetProperty pMethodParams)
    {
        return SimpleProperties.loadString (pMethodParams, "path");
    } //getPath()
    
    
    
    
    /**
     * Do whatever is requested.
     */
    protected final Result doRequestedMethod (String pMethod,
                                              GetProperty pMethodParams)
    {
    	String path = getPath (pMethodParams);
    	pMethod = StringUtils.trimToNull (pMethod);
    	SingleResult result = new SingleResult (pMethod, path);
    	if (pMethod == null)
    	{
    		MessageException e = new MessageException ("No method.");
    		Debug.logWarning (Debug.webdav, e, "No method was requested.");
    		result.error = e;
    		return result;
    	}
    		
        MultiResult multiResult = null;
        try
        {
        	switch (pMethod)
    		{
        		case METHOD_MULTI: 
        		{
        			//A multi method needs its own special code 
        			//for a bunch of sub-methods.
        	        multiResult = new MultiResult (METHOD_MULTI, path);
        			doMulti (pMethodParams, multiResult);
        			break;
        		}
        		case METHOD_DELETE:
        		{
        	        //The first thing we do is get the set of all files to delete
        			//based on the multi-file parameters (usually things like path2, etc.)
        	        Set<String> deleteThese = new LinkedHashSet<> ();
        	        SimpleProperties.loadList (pMethodParams, "path", deleteThese, 2);
        	        
        	        
        			//If there were no multi deletes (the call has a zero or one
        			//file), we just use a single method.
        			if (deleteThese.isEmpty())
        			{
        		        try (FileRef ref = getFileRef ("path", path))
        		        {
        		            doDelete (ref, path, result);
        		        }
        			}
        			else
        			{
        		        multiResult = new MultiResult (METHOD_DELETE, path);
        		        doDeleteMulti (deleteThese, multiResult);
        			}
        			break;
        		}
        		case METHOD_MOVE:
        		{
        	        Set<String> moveThese = new LinkedHashSet<> ();
        	        SimpleProperties.loadList (pMethodParams, "path", moveThese, 2);
        			
        			String destFolder = getMoveDestination (pMethodParams);
        			if (StringUtils.isBlank(destFolder))
        				throw new MessageException ("No destination specified.");
        			
        			boolean overwrite = shouldOverwriteOnMove (pMethodParams);
        			if (moveThese.isEmpty())
        			{
        		        try (FileRef ref = getFileRef ("path", path))
        		        {
        		            doMove (ref, path, destFolder, overwrite, result);
        		        }
        			}
        			else
        			{
        		        multiResult = new MultiResult (METHOD_MOVE, path);
        		        doMoveMulti (moveThese, destFolder, overwrite, multiResult);
        			}
        			break;
        		}
        		case METHOD_RENAME:
        		{
        	        try (FileRef ref = getFileRef ("path", path))
        	        { 
    	                String name = SimpleProperties.loadString (pMethodParams, "name");
        	            doRename (ref, path, name, result);
        	        }
        			break;
        		}
        		
        		case METHOD_GET:
        		{
        			doGet (path, result);
        			break;
        		}
        		
        		case METHOD_MKDIR:
        		{
        	        try (FileRef ref = getFileRef ("path", path))
        	        {
        	            String name = SimpleProperties.loadString (pMethodParams, "name");
        	            doMakeDirectory (ref, path, name, result);
        	        }
        			break;
        		}
        		
        		case METHOD_REPLACE:
        		{
        	        try (FileRef ref = getFileRef ("path", path))
        	        {
        				boolean versionControlOnReplace = SimpleProperties.loadBoolean (pMethodParams, PARAM_NAME_VERSION_CONTROL_ON_REPLACE, false);
        				boolean checkinOnReplace = SimpleProperties.loadBoolean (pMethodParams, PARAM_NAME_CHECKIN_ON_REPLACE, false);
        	            String checkincomment = SimpleProperties.loadString (pMethodParams, PARAM_NAME_CHECKIN_COMMENT, null);
        	            doReplace (ref, path, versionControlOnReplace, checkinOnReplace, checkincomment, result);
        	        }
        			break;
        		}
        		
        		
        		case METHOD_PUT:
        		{
        	        try (FileRef ref = getFileRef ("path", path))
        	        {
        	            multiResult = new MultiResult (METHOD_PUT, path);
        	            doPut (ref, path, pMethodParams, multiResult);
        	        }
        			break;
        		}
        		
        		case METHOD_CLEARCACHES:
        		{
        		    doClearCaches (result);
        		    break;
        		}
        		
    			case METHOD_LOCK:
    			case METHOD_UNLOCK:
    			case METHOD_STEALLOCK:
    			case METHOD_VERSION_CONTROL:
    			case METHOD_CHECKIN:	
    			case METHOD_CHECKOUT:	
    			case METHOD_UNCHECKOUT:	
    			case METHOD_UPDATEDESC:
    			case METHOD_SEARCH:
    			{
        	        try (FileRef ref = getFileRef ("path", path))
        	        {
        	            doWebdavMethod (pMethod, webdavFileRef (ref, pMethod), pMethodParams, result);
        	        }
    				break;
    			}
        		
        		default:
        		{
        			throw new MessageException ("Unrecognized method '" + pMethod + "'");
        		}
    		} //switch method
        }
        catch (Exception e)
        {
            if (multiResult == null)
            {
                result.error = e;
            }
            else
            {
                multiResult.error = e;
            }
        }
        
        
        if (multiResult == null)
        {
            return result;
        }
        else
        {
            return multiResult;
        }
        
    } //doRequestedMethod()
    
    
    
    
    protected final void doMulti (GetProperty pMethodParams, MultiResult pMultiResult)
    {
        int i = 0;
        GetProperty methodSubSpace = pMethodParams.getNamespace (String.valueOf(i));
        String subMethod = SimpleProperties.loadString (methodSubSpace, "method");
        while (StringUtils.isNotBlank (subMethod)) 
        {
            SingleResult subResult = new SingleResult (subMethod, getPath (methodSubSpace));
            Result done = doRequestedMethod (subMethod, methodSubSpace);
            if (done instanceof SingleResult single) subResult = single; else subResult.error = done.getError ();
            pMultiResult.results.add (subResult);
            
            i++;
            methodSubSpace = pMethodParams.getNamespace (String.valueOf(i));
            subMethod = SimpleProperties.loadString (methodSubSpace, "method");
        }
    } //doMulti()


    
    
    protected final void doDeleteMulti (Collection<String> pDeleteThese, MultiResult pMultiResult)
    {
        int i = 0;
        for (String curPath : pDeleteThese)
        {
            SingleResult deleteResult = new SingleResult (METHOD_DELETE, curPath);
            try (FileRef ref = getFileRef ("path" + i, curPath))
            {
                doDelete (ref, curPath, deleteResult);
            }
            catch (Exception e)
            {
                deleteResult.error = e;
            }
            pMultiResult.results.add (deleteResult);
            i++;
        }
    } //doDeleteMulti()
    

    
    
    protected final void doDelete (FileRef pRef,
                                   String pPath,
                                   SingleResult pResult)
        throws AuthenticationException, FileException
    {
        pRef.delete ();
        pResult.confirmationMessage = i18n.core ("cfi_filedetails_delete_confirmation_message", new String[]{pPath});
    } //doDelete()
    
    
    
    
    
    protected final void doGet (String pPath, 
                                SingleResult pResult)
    {
        //we return no confirmation message.
        pResult.confirmationMessage = "";
    } //doGet()
 
    
    /**
     * Create a directory beneath the parent provided.
     */
    protected final void doMakeDirectory (FileRef pRef,
                                          String pPath,
                                          String pNewDirectoryName,
                                          SingleResult pResult)
        throws AuthenticationException, FileException, FileOrDirectoryAlreadyExistsException
    {
        String name = StringUtils.trimToNull(pNewDirectoryName);
        if (name == null)
        {
            throw new MessageException ("Missing/blank directory name.");
        }
        
        try (FileRef dir = getFileRefInDirectory (pRef, name))
        {
            if (!dir.mkdir ())
            {
                throw new FileOrDirectoryAlreadyExistsException (i18n.core ("cfi_directory_exists_message"));
            }
            else
            {
                pResult.newPath = dir.getUri ();
                pResult.confirmationMessage = i18n.core ("cfi_directory_created_message", new String[]{pResult.newPath});
            }
        }
    } //doMakeDirectory()



    /**
     * 
     * Rename a file.
     */ 
    protected final void doRename (FileRef pRef,
                                   String pPath,
                                   String pNewName,
                                   SingleResult pResult)
        throws AuthenticationException, FileException
    {
        try (FileRef renamedRef = pRef.rename(pNewName))
        {
            pResult.newPath = renamedRef.getUri();
            pResult.confirmationMessage = i18n.core ("cfi_file_rename_confirmation_message", new String[]{pPath, pNewName});
        }
    } //doRename()

    
    
    private final FileRef getMoveDestinationRef (FileRef pSourceRef,
                                                 String pDestFolder)
        throws AuthenticationException, TractionRuntimeException
    {
        String name = JavaFileUtil.stripPath (pSourceRef.getUri ());
        String newPath = JavaFileUtil.joinPath (pDestFolder, name, "/");
        return context.getJournal ().getFileRef (newPath);
    } //getMoveDestinationRef()
    
    
    
    /**
     * Move the file into the destination folder, keeping its name.  An existing
     * item of the same name is deleted first only if overwriting was requested.
     */
    protected final void doMove (FileRef pSourceRef,
                                 String pSourcePath,
                                 String pDestFolder,
                                 boolean pOverwrite,
                                 SingleResult pResult)
        throws AuthenticationException, FileException
    {
        try (FileRef dest = getMoveDestinationRef (pSourceRef, pDestFolder))
        {
            if (pOverwrite && !pSourceRef.getUri ().equals (dest.getUri ()) && dest.exists ())
            {
                dest.delete ();
            }
            
            //First time just try to do the move and check for any problems
            try
            {
                dest.moveFrom (pSourceRef);
                //Successful.
                pResult.newPath = dest.getUri();
                pResult.confirmationMessage = i18n.core ("cfi_file_operation_confirmation_message");
            }
            catch (final WebdavFileException se)
            {
                //If there was a problem because the destination exists then we 
                //ask the user interface to prompt
                if (se.getHttpResponseStatusCode() == HttpServletResponse.SC_PRECONDITION_FAILED)
                {
                    if (dest.exists())
                    {
                        if (pSourceRef.getUri().equals (dest.getUri ()))
                        {
                            throw new MessageException ("The source and destination cannot be the same.");
                        }

                        pResult.prompt = true;
                        throw new FileOrDirectoryAlreadyExistsException ("A file or directory already exists with the name \"" + dest.getUri() + "\"");
                    }
                    else
                    {
                        //If the destination doesn't exist then rethrow the original error.
                        throw se;
                    }
                }
                else
                {
                    throw se;
                }
            }
        }
    } //doMove()

    
    
    protected final void doMoveMulti (Collection<String> pMoveThese, 
                                      String pDestFolder,
                                      boolean pOverwrite,
                                      MultiResult pMultiResult)
    {
        int i = 0;
        for (String curPath : pMoveThese)
        {
            SingleResult moveResult = new SingleResult (METHOD_MOVE, curPath);
            try (FileRef ref = getFileRef ("path" + i, curPath))
            {
                doMove (ref, curPath, pDestFolder, pOverwrite, moveResult);
                i++;
            }
            catch (Exception e)
            {
                moveResult.error = e;
            }
            pMultiResult.results.add (moveResult);
        }
    } //doMoveMulti()


    
    /**
     * Replaces the file with the first uploaded file, optionally putting it under
     * version control and checking it in when it is a WebDAV resource.
     */
    protected final void doReplace (FileRef pRef,
                                    String pPath,
                                    boolean pVersionControlReplacement,
                                    boolean pCheckinOnReplace,
                                    String pCheckInComment,
                                    SingleResult pResult)
        throws AuthenticationException, DocumentLoadFailedException, FileException, MessageException
    {
        TempFile firstUpload = Iterables.getFirst(context.getRequest().getFiles(), null);
        if (firstUpload == null)
        {
            throw new MessageException (i18n.core ("cfi_file_replacement_no_uploaded_file_message", new String[]{pPath}));
        }
        
        boolean versioned;
        if (pRef instanceof WebdavFileRef)
        {
            versioned = ((WebdavFileRef)pRef).put (firstUpload, pVersionControlReplacement, pCheckinOnReplace, pCheckInComment);
        }
        else
        {
            pRef.put (firstUpload);
            versioned = false;
        }
        
        if (versioned)
        {
            pResult.newPath = pRef.getUri();
            pResult.confirmationMessage = i18n.core ("cfi_file_versioned_replacement_confirmation_message", new String[]{pResult.newPath});
        }
        else
        {
            pResult.confirmationMessage = i18n.core ("cfi_file_replacement_confirmation_message", new String[]{pPath});
        }
    } //doReplace()


    
    
    /**
     * Puts each uploaded file into the directory referenced, setting an optional
     * per-file description on WebDAV resources.
     */
    protected final void doPut (FileRef pRef,
                                String pPath,
                                GetProperty pMethodParams,
                                MultiResult pMultiResult)
    {
        int fileIndex = 0;
        for (TempFile cur : context.getRequest().getFiles ())
        {
            SingleResult uploadResult = new SingleResult (METHOD_PUT, pPath);
            try
            {
                //1) Make sure there were no errors with this upload.
                //We don't add any files to the collection when things
                //go wrong with uploading.
                if (cur.hadError ())
                {
                    throw new UploadsFailedException (ImmutableList.of (cur));
                }
                else
                {
                    //2) Add this file to the place we are putting this thing.
                    try (FileRef dest = getFileRefInDirectory (pRef, cur.getFilename ()))
                    {
                        dest.put (cur);

                        //3) Set the new path and an appropriate successful message.
                        //Once this .put() completes without any exception thrown then
                        //the file was put without any errors.
                        cur.delete ();
                        
                        uploadResult.newPath = dest.getUri ();
                        uploadResult.confirmationMessage = i18n.core ("cfi_file_put_replacment_confirmation_message", new String[]{uploadResult.newPath});
                        
                        //4) Add whatever description you wanted to the resource.
                        if (dest instanceof WebdavFileRef)
                        {
                            try
                            {
                                String description = SimpleProperties.loadString (pMethodParams, PARAM_NAME_DESCRIPTION + fileIndex);
                                if (StringUtils.isNotBlank (description))
                                {
                                    ((WebdavFileRef)dest).updateDescription (description);
                                }
                            }
                            catch (Exception e)
                            {
                                uploadResult.warning = e;
                            }
                        }
                    }
                    
                }
            }
            catch (Exception e)
            {
                uploadResult.error = e;
            }
            pMultiResult.results.add (uploadResult);
            fileIndex++;
            
        } //for TempFile
    }

    
    
   protected final void doClearCaches (SingleResult pResult)
       throws AuthenticationException
   {
       context.getServer().clearCaches (context);
       pResult.confirmationMessage = i18n.core ("cfi_clear_caches_confirmation_message");
   } //doClearCaches()
   
   
   
   protected final void doWebdavMethod (String pMethod, WebdavFileRef pRef, GetProperty pMethodParams, SingleResult pResult)
       throws FileException, AuthenticationException, MessageException
   {
       switch (pMethod)
       {
           case METHOD_LOCK:
           {
               //lock the file or folder if we can
               pRef.lock (getLockTimeoutSeconds());
               break;
           }
           case METHOD_UNLOCK:
           {
               //Unlock the file or folder
               pRef.unlock (false);
               break;
           }
           case METHOD_STEALLOCK:
           {
               pRef.stealLock (getLockTimeoutSeconds());
               break;
           }
           case METHOD_VERSION_CONTROL:
           {
               pRef.versionControl ();
               break;
           }
           case METHOD_CHECKIN:
           {
               pRef.checkin (getCheckinComment (pMethodParams));
               break;
           }
           case METHOD_CHECKOUT:
           {
               pRef.checkout ();
               break;
           }
           case METHOD_UNCHECKOUT:
           {
               pRef.uncheckout ();
               break;
           }
           case METHOD_UPDATEDESC:
           {
               String desc = SimpleProperties.loadString (pMethodParams, PARAM_NAME_DESCRIPTION);
               if (desc == null)
               {
                   throw new MessageException (i18n.core ("cfi_description_no_text_specified"));
               }
               else
               {
                   pRef.updateDescription (desc);
               }
               break;
           }
           case METHOD_SEARCH:
           {
               String xml = SimpleProperties.loadString (pMethodParams, PARAM_NAME_SEARCH_XML);
               if (xml == null)
               {
                   throw new MessageException ("No XML search criteria (DASL) was specified.");
               }
               pRef.search (xml);
               break;
           }
           default:
           {
               throw new MessageException ("Unrecognized method '" + pMethod + "'");
           }
       }
       
       pResult.newPath = pRef.getUri();
       pResult.confirmationMessage = i18n.core ("cfi_file_operation_confirmation_message");
   } //doWebdavMethod()
   
   
   
   
   protected final WebdavFileRef webdavFileRef (FileRef pRef, String pMethod)
   {
       if (pRef instanceof WebdavFileRef)
       {
           return (WebdavFileRef) pRef;
       }
       else
       {
           throw new MessageException ("The '" + pMethod + "' operation requires a WebDAV resource, but " + pRef.getUri() + " is not.");
       }
   }
   

   
   
    /**
     * Returns the timeout in seconds for the locks we create
     * due to a user locking a resource on a webdav server.
     */
    protected int getLockTimeoutSeconds ()
    {
        return SimpleProperties.loadInt (context.getServer().getSettings (), "webdav_lock_timeout", DEFAULT_LOCK_TIMEOUT);
    } //getLockTimeoutSeconds
    
    
    /**
     * Returns the "redirect" parameter, a url to redirect the browser
     * to when the operation is complete.
     */
    protected String getRedirect ()
    {
        return context.getUrl().getParameter (PARAM_NAME_REDIRECT);
    } //getRedirect() 
    
    
    /**
     * Returns the description to append to each file added.
     */
    protected String getDescription ()
    {
        return context.getUrl().getParameter (PARAM_NAME_DESCRIPTION);
    }
    
    
    protected String getCheckinComment ()
    {
        return context.getUrl().getParameter (PARAM_NAME_CHECKIN_COMMENT);
    }
    
    
    protected String getCheckinComment (GetProperty pMethodParams)
    {
        return SimpleProperties.loadString (pMethodParams, PARAM_NAME_CHECKIN_COMMENT);
    }
    
    
    protected FileRef getFileRefInDirectory (FileRef pDirectory,
                                             String pName)
        throws FileException, AuthenticationException
    {
        String uri = pDirectory.getUri();
        if (!uri.endsWith ("/"))
        {
            uri = uri + "/";
        }
        return context.getJournal().getFileRef (uri + pName);
    } //getFileRefInDirectory
    
    
    
    
    protected FileRef getFileRef (String pKeyParamName,
                                  String pPath)
        throws FileException, AuthenticationException
    {
        FileRef ret = context.getJournal().getFileRef (pPath);
        if (ret == null)
        {
            throw new MessageException (i18n.core ("cfi_bad_key_parameter_messsage", new String[]{pKeyParamName}));
        }
        else
        {
            return ret;
        }
    } //getFileRef
    
    
    
    /**
     * Returns the name parameter, or null if not found.  For here this is 
     * the name of the directory to create.
     */
    protected String getFileName ()
    {
        return context.getUrl().getParameter (PARAM_NAME_NAME);
    } //getFileName()
    
    
    
    
    protected String getMoveDestination (GetProperty pMethodParams)
    {
        return SimpleProperties.loadString (pMethodParams, "dest");
    }
    
    protected boolean shouldOverwriteOnMove (GetProperty pMethodParams)
    {
        return SimpleProperties.loadBoolean (pMethodParams, "overwrite", false);
    }
} //AbstractFileView
