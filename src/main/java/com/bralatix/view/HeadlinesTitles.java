/*
 * Supplies a fixed localized headlines label as the HTML title.
 */
package com.bralatix.view;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

public class HeadlinesTitles extends TitleProvider
{

	public HeadlinesTitles(ViewAssembly assembly)
	{
	   super(assembly);
	}
	
	@Override
	public String getHtmlTitle()
	{   	
		return i18n.core("Headlines");
	}
		
}
