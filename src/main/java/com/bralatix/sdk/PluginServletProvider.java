package com.bralatix.sdk;

/**
 * Implementations register each servlet they need through the registrar.
 */
public interface PluginServletProvider {

    /**
     * Register any servlets needed for this plugin.
     * @param registrar - object to register each servlet
     */
    void registerServlets(ServletRegistrar registrar);
}
