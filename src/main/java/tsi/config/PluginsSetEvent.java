/*
 * Empty event type whose package-private constructor limits creation to tsi.config code.
 */
package tsi.config;

final public class PluginsSetEvent {

    PluginsSetEvent() {

    }

}
