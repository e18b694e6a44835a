/*
 * Looks up configured event listeners, either all of them or one by name.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.ConfiguredElement;

import java.util.List;

public interface EventListenerFactory {

    List<? extends ConfiguredElement> getListeners();

    EventListener getListener(String name);

}
