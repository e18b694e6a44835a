/*
 * Supplies the tabs for a named skin, optionally restricted to listed tab names.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.view.Tab;

import java.util.List;

public interface TabFactory {

    List<Tab> getTabs(String skinName);

    List<Tab> getTabs(String skinName, List<String> tabNames);
}
