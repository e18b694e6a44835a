/*
 * Redirects the browser to a setup page for the package named by the packageid parameter, found in
 * server settings or, failing that, at a fixed download path.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

/**
 * Redirects to {clientsetup_packageid}
 */
public class ClientSetup extends TractionView
{

	public ClientSetup (ViewAssembly pAssembly)
	{
		super (pAssembly);
	} //ClientSetup()
	
	
	@Override
	public void generate () throws IOException
	{
		//All we do here is read the packageid.
		String packageid = SimpleProperties.loadString (context.getUrl(), "packageid", null);
		if (packageid == null)
			throw new MessageException ("A packageid= parameter must be specified on this url.");
		
		// For packageid "abc" the setting clientsetup_abc is used if present, otherwise
		// /pub/download/abc/Setup.htm.
		context.sendRedirectAndCompleteView
			(SimpleProperties.loadString 
					(context.getServer().getSettings(), 
					 "clientsetup_" + packageid,
					 "/pub/download/" + packageid + "/Setup.htm"));
	} //generate()
	
	
	@Override
	public int getVolumeIndex ()
	{
		return 0;
	}

}
