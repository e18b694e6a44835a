/*
 * Declares a class whose only method takes no arguments and does nothing.
 */
package tsi.sdk.gwt.settings.client;

public class Settings {
	
	public void onModuleLoad() {
	}
}
