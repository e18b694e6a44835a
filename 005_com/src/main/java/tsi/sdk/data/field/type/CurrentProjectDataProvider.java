/*
 * Data provider that resolves a project named in the request properties and returns it as a single
 * view item.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;

import java.util.ArrayList;

public class CurrentProjectDataProvider extends AbstractDataProvider 
{
	public CurrentProjectDataProvider(Context context, FormDefinition form, Field field, String useKey) {
		super(context, form, field, useKey);
	}

	@Override
	public ArrayList<ViewContent> getFieldData(GetProperty context) {
	
		// Stays null, not an empty list, when the project property is absent or the resolved
		// project is not valid, so callers must handle null.
		ArrayList<ViewContent> toRet = null;
		
		String proj = SimpleProperties.loadString(context, "project");
		
		if (proj != null) 
		{
			// The property value may be either a project id or a project name.
			final Project project = Engine.atoms.getProjectFromIdOrName(proj);
			if (project.isValid()) 
			{
				toRet = new ArrayList<ViewContent>();
				toRet.add(RpcFactory.createProject(project));
			}
		}
	
		return toRet;

	}

}
