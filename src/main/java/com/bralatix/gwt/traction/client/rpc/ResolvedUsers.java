/*
 * Public-field result of SdkService.getResolvedUsers: one boolean flag and two User lists, marked
 * IsSerializable for GWT RPC.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.User;

import java.util.ArrayList;

public class ResolvedUsers implements IsSerializable
{
	public boolean notAllowedToLookUpByEmailAddress;
	
	public ArrayList<User> needInvitations;
	
	public ArrayList<User> users;
}
