/*
 * Serializable GWT RPC holder pairing a string map with a CustomizeOption; RPC needs the empty
 * constructor to rebuild it.
 */
package com.bralatix.gwt.view.client.customize;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;

public class CustomizeData implements IsSerializable {

	public HashMap<String, String> data;
	public CustomizeOption option;
	
	public CustomizeData() {}
	
	public CustomizeData(HashMap<String, String> data, CustomizeOption option) {
		this.data = data;
		this.option = option;
	}
	
}
