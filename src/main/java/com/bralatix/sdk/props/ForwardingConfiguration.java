package com.bralatix.sdk.props;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.AdminRecord;

import java.util.Map;
import java.util.Set;

/**
 * Base for a {@link Configuration} that hands every call on to another one, its {@link #delegate()}.
 */
public abstract class ForwardingConfiguration implements Configuration {

    protected abstract Configuration delegate();

    /** Whether {@link #delegate()} gives the same configuration each time. */
    protected boolean isStaticallySpecifiedDelegate() {
        return false;
    }

    @Override
    public String getName() {
        return delegate().getName();
    }

    @Override
    public String getPath() {
        return delegate().getPath();
    }

    @Override
    public Map<String, String> getTemplateSettings() {
        return delegate().getTemplateSettings();
    }

    @Override
    public Configuration getSubSpaceConfiguration(String name, String filePath) {
        return delegate().getSubSpaceConfiguration(name, filePath);
    }

    @Override
    public String fullyQualify(String name) {
        return delegate().fullyQualify(name);
    }

    @Override
    public GetProperty getDefaults() {
        return delegate().getDefaults();
    }

    @Override
    public PropStore getLocalStore() {
        return delegate().getLocalStore();
    }

    @Override
    public PropStore getSubSpace(String name) {
        return delegate().getSubSpace(name);
    }

    @Override
    public PropStore getSubSpace(String name, char sepChar) {
        return delegate().getSubSpace(name, sepChar);
    }

    @Override
    public String getProperty(String name) {
        return delegate().getProperty(name);
    }

    @Override
    public <T> T getProperty(String name, PropertyLoader<? extends T> loader, boolean mayUseCache) {
        return delegate().getProperty(name, loader, mayUseCache);
    }

    @Override
    public String getLocalProperty(String name) {
        return delegate().getLocalProperty(name);
    }

    @Override
    public Set<String> getPropertyNames() {
        return delegate().getPropertyNames();
    }

    @Override
    public void putProperty(String name, String value) {
        delegate().putProperty(name, value);
    }

    @Override
    public int commitChanges(AdminRecord ar) {
        return delegate().commitChanges(ar);
    }

    @Override
    public String toString() {
        return "Configuration: fwd {" + delegate() + "}";
    }
}
