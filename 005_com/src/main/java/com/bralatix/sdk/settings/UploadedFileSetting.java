/*
 * Setting whose value is a file in the journal, found by the URI a subclass supplies. Permission
 * needs the base check, a successful fetch of the file reference and the subclass's own check. Its
 * Editor reads an upload or a remove flag from the submitted form and runs a subclass hook. It
 * then registers a Runnable that installs or deletes the file only when the container processor
 * applies changes. Failures at either stage land in mainErrorMessage.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;

/**
 * A setting that deals with files uploaded through the browser.
 * 
 *
 */
public abstract class UploadedFileSetting extends Setting
{
  protected abstract String getFileUri( Context context );

  protected abstract boolean checkAllowedOtherQ( SettingContainer type );

  @Override
  public final boolean hasRequiredPermission( SettingContainer type )
  {
    if( !super.hasRequiredPermission( type ) ) return false;

    // Opening the FileRef is the access test, and try-with-resources closes it at once. An
    // AuthenticationException means no access and returns false without logging; a
    // TractionRuntimeException is logged and also returns false.
    try( FileRef fileRef= getFileRef( type.getContext() ); )
    {
      Debug.setup.println( fileRef," is accessbile." );
    }
    catch( AuthenticationException e )
    { 
      return false;
    }
    catch( TractionRuntimeException e )
    {
      Debug.logError( e, "Failed to retrieve FileRef" );
      return false;
    }

    // Reached only when the file reference opened.
    return checkAllowedOtherQ( type );
  }

  private final FileRef getFileRef( Context context ) throws AuthenticationException, TractionRuntimeException
  {
    return context.getJournal().getFileRef( getFileUri( context ), context );
  }

  /**
   * Writes the upload into the journal file at getFileUri and returns the resulting URI, which
   * onInstallFile then receives.
   */
  private final String installFile( Context context, TempFile newFile ) throws AuthenticationException, FileException, TractionRuntimeException
  {
    try( FileRef fileRef= getFileRef( context ); )
    {
      fileRef.put( newFile );
      return fileRef.getUri();
    }
  }

  private final void removeFile( Context context ) throws AuthenticationException, FileException, TractionRuntimeException
  {
    try( FileRef fileRef= getFileRef( context ); )
    {
      fileRef.delete();
    }
  }

  /**
   * A non-static inner class, so its deferred actions can call the enclosing setting's installFile
   * and removeFile.
   */
  public abstract class Editor extends AbstractSettingEditor
  {
    private final String containerName;

    protected final Context context;

    /**
     * Captures the container's name and context now, because the deferred actions use them later.
     */
    public Editor( SettingContainer container )
    {
      this.containerName= container.getName();
      this.context= container.getContext();
    }

    @Override
    public final boolean process(GetProperty properties, GetPutProperty configuration)
    {
      // The form field name is qualified by the properties' namespace.
      TempFile newFile= context.getRequest().getFile( properties.fullyQualify( "file" ) );

      // With no upload, a true remove flag schedules deletion; otherwise nothing changes and
      // processing succeeds. An upload takes precedence over the remove flag.
      if ( newFile == null )
      {
        if( properties.getBooleanProperty( "remove", false ) )
        {
          //Remove the existing file.
          return setUpRemove( configuration );
        }

        return true;
      }
      else
      {
        // A failed upload is reported and nothing is scheduled.
        if ( newFile.hadError() )
        {
          mainErrorMessage= "The file upload seems to have failed: " + newFile.getErrorMessage();
          return false;
        }
        else //install new file
        {
          return setUpInstall( configuration, newFile );
        }
      }
    }

    /**
     * If the hook throws, the error is logged and stored and no removal is registered.
     */
    private final boolean setUpRemove( GetPutProperty configuration )
    {
      try
      {
        onBeforeSetupRemoveFile( configuration );
      }
      catch( Exception e )
      {
        Debug.logError( e, "Failed to set up removal of file" );
        mainErrorMessage= e.getMessage();

        return false;
      }

      addContainerProcessorApplyChangesAction( context, containerName, getRemoveFileCustomAction() );

      return true;
    }

    /**
     * The hook runs before the action is registered, so a hook that throws leaves nothing
     * scheduled and only sets mainErrorMessage.
     */
    private final boolean setUpInstall( GetPutProperty configuration, TempFile newFile )
    {
      try
      {
        onBeforeSetupInstallFile( configuration, newFile );
        addContainerProcessorApplyChangesAction( context, containerName, getInstallFileCustomAction( newFile ) );

        return true;
      }
      catch( Exception e )
      {
        mainErrorMessage= e.getMessage();
      }

      return false;
    }

    protected abstract void onBeforeSetupInstallFile( GetPutProperty configuration, TempFile newFile ) throws AuthenticationException, TractionRuntimeException;

    protected abstract void onBeforeSetupRemoveFile( GetPutProperty configuration ) throws AuthenticationException, TractionRuntimeException;

    protected abstract void onInstallFile( String newUri );

    protected abstract void onRemovedFile();

    /**
     * Runs later, when changes are applied. Exceptions are logged and kept in mainErrorMessage
     * rather than rethrown, and onInstallFile runs only after a successful install.
     */
    private final Runnable getInstallFileCustomAction( TempFile newFile )
    {
      return new Runnable()
      {
        @Override
        public final void run()
        {
          try
          {
            String newUri= installFile( context, newFile );
            onInstallFile( newUri );
          }
          catch( Exception e )
          {
            Debug.logError( e, "New/updated file installation failed" );
            mainErrorMessage= e.getMessage();
          }
        }
      };
    }

    /**
     * Same deferred pattern for deletion: onRemovedFile runs only if removeFile succeeds.
     */
    private final Runnable getRemoveFileCustomAction()
    {
      return new Runnable()
      {
        @Override
        public final void run()
        {
          try
          {
            removeFile( context );
            onRemovedFile();
          }
          catch( Exception e )
          {
            Debug.logError( e, "Failed to remove custom countries file." );
            mainErrorMessage= e.getMessage();
          }
        }
      };
    }
  }
}
