package com.bralatix.sdk.view;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.skin.Skin;

/**
 * The view assembly: the view, titles, configuration and skin.
 */
public interface ViewAssembly {

	/**
	 * Get the view.
	 */
	public TractionView getView();
	
	/**
	 * Get the titles.
	 */
	public TitleProvider getTitles();

	/**
	 * Get the configuration.
	 */
	public Configuration getConfiguration();
	
	/**
	 * Get the skin.
	 */
	public Skin getSkin();
	
	/**
	 * Is this a daemon (background) view.
	 */
	public boolean isDaemon();
	
	/**
	 * Is this an event listener background view.
	 */
	public boolean isEventListener();
}
