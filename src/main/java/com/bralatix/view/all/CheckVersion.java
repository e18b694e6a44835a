/*
 * Serves the autoupdate.xml kept under config/clients, picking a per-package subfolder from the
 * packageid parameter. generate builds the path with xmlpath, checks with isInClientsDir that it
 * resolves inside the clients folder, then streams the file to the response. A file that is
 * missing, unreadable or outside that folder ends in a TractionRuntimeException.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends the autoupdate.xml file for the given packageid.
 */
public class CheckVersion extends TractionView
{

	public CheckVersion (ViewAssembly pAssembly)
	{
		super (pAssembly);
	}

	@Override
	public void generate () throws IOException
	{
		TractionOutputStream out = context.getOutputStream ();
		String packageid = context.getUrl ().getParameter ("packageid");
		String clientdir;
		// Without packageid the shared config/clients/autoupdate.xml is used; packageid "abc"
		// gives config/clients/abc/autoupdate.xml, joined with the platform separator.
		if (packageid == null)
		{
			clientdir = "";
		}
		else
		{
			clientdir = packageid + File.separator;
		}
		
		File file = new File (xmlpath (clientdir));
		// The folder check runs first, so a packageid with ".." segments that resolves outside
		// config/clients is refused even if that file exists.
		if (isInClientsDir (file) && file.exists() && file.canRead() && file.isFile())
		{
			try (InputStream in = JavaFileUtil.getBufferedInputStream(file))
			{
				context.getResponse().setContentLength ((int) file.length());
				in.transferTo (out);
			}
			catch (IOException e)
			{
				Debug.logWarning (e, "Failed to load " + file + " for check version");
				throw new TractionRuntimeException ("Unexpected error loading the file " + file);
			}
		}
		else
		{
			throw new TractionRuntimeException ("autoupdate.xml does not exist for packageid=" + packageid);
		}
		
	} //generate()
	
	
	private final String xmlpath (String pClientDir)
	{
		return "config" + File.separator + "clients" + File.separator + pClientDir + "autoupdate.xml";
	} //xmlpath()
	
	
	private static boolean isInClientsDir (File pFile) throws IOException
	{
		// The trailing separator stops a sibling such as config/clientsX from matching the prefix;
		// relative paths resolve against the working directory.
		String base = new File ("config" + File.separator + "clients").getCanonicalPath () + File.separator;
		return pFile.getCanonicalPath ().startsWith (base);
	} //isInClientsDir()
	
	
	@Override
	public int getVolumeIndex ()
	{
		return 0;
	}

}
