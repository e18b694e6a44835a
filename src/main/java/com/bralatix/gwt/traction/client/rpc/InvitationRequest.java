/*
 * Holds invitation data for GWT RPC as public fields: the users, the message text, the projects to
 * invite to, a url and a title.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;

import java.util.ArrayList;

public class InvitationRequest implements IsSerializable
{
	public ArrayList<User> users;
	public String messageText;
	public ArrayList<Project> inviteToProjects;
	public String url;
	public String title;
}
