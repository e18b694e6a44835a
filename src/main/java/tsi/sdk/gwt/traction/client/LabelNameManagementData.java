/*
 * Bundles what the label management screen needs from getLabelNameManagementData: existing labels,
 * free icon names, project creation info, and the URLs used to turn icon file names into image
 * addresses.
 */
package tsi.sdk.gwt.traction.client;

import com.google.gwt.http.client.URL;
import com.bralatix.gwt.traction.client.ProjectCreationInfo;
import com.bralatix.gwt.traction.client.ViewContent;

import java.util.ArrayList;

public class LabelNameManagementData implements ViewContent
{
	public ArrayList<ExistingLabelName> labelNames;
	public ArrayList<String> iconNames;
	public ProjectCreationInfo projectCreationInfo;
	public String iconBaseUrl;
	public String noIconUrl;
	
	/**
	 * GWT serialization needs this no-argument constructor.
	 */
	public LabelNameManagementData()
	{
	}

	public LabelNameManagementData(	ArrayList<ExistingLabelName> labelNames,
									ArrayList<String> iconNames, 
									ProjectCreationInfo projectCreationInfo,
									String iconBaseUrl,
									String noIconUrl)
	{
		this.labelNames = labelNames;
		this.iconNames = iconNames;
		this.projectCreationInfo = projectCreationInfo;
		this.iconBaseUrl = iconBaseUrl;
		this.noIconUrl = noIconUrl;
	}

	public String getNoIconUrl()
	{
		return this.noIconUrl;
	}

	/**
	 * A null name gives noIconUrl; otherwise the encoded name is appended directly to iconBaseUrl
	 * with no separator added, so "/icons/" and "my flag.png" give "/icons/my%20flag.png".
	 */
	public String getIconUrl(String iconFileName)
	{
		if (iconFileName == null)
		{
			return this.noIconUrl;
		}
		return iconBaseUrl + URL.encode(iconFileName);
	}

	public String getIconUrl(EditableLabelName ln)
	{
		return getIconUrl(ln.getIconFileName());
	}
}
