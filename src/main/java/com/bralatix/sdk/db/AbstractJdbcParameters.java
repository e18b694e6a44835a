/*
 * Holds one set of JDBC connection settings (type, URL, user, password) and derives everything
 * else from them: value equality, a pool key, connection factories, persisted properties and
 * editor-scope variables. The four fields are set once in the constructor. Because of that,
 * equals, hashCode and the lazily cached pool key stay consistent for the life of the instance.
 * Both persistence and the editor pass the URL to the JdbcType, which decides how it is stored and
 * shown, while this class handles user and password itself.
 */
package com.bralatix.sdk.db;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.html.SimplestSelectOption;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.lang3.StringUtils;

/**
 * Basic immutable representation of JDBC parameters.
 *
 */
public abstract class AbstractJdbcParameters implements JdbcParameters {

    /**
     * Property keys. saveInstance writes user and password under PROP_NAME_USER and
     * PROP_NAME_PASSWORD, while the URL is stored through the type's saveProperties.
     */
    static final public String PROP_NAME_URL = "url";
    static final public String PROP_NAME_USER = "user";
    static final public String PROP_NAME_USERNAME = "username";
    static final public String PROP_NAME_PASSWORD = "password";

    /**
     * The type, specifying the driver name etc.
     */
    protected final JdbcType type;

    /**
     * The JDBC url.
     */
    protected final String url;
    
    /**
     * The user name, if any.
     */
    protected final String user;
    
    /**
     * The password, if any.
     */
    protected final String password;

    /**
     * Create instance.
     */
    protected AbstractJdbcParameters(JdbcType type, String url, String user, String password) {

        // There are no null checks here. url, user and password may be null, and equals, hashCode
        // and toString cope with that, but type is dereferenced in toString, saveInstance and
        // modifyScopeForEditor.
        this.type = type;
        
        this.url = url;
        this.user = user;
        this.password = password;
        
    }

    @Override
    public final boolean equals(Object other) {
    
        // The pattern match accepts any subclass, so instances of two different subclasses with
        // equal fields compare equal; hashCode hashes the same four fields to stay consistent with
        // this.
        if (other instanceof AbstractJdbcParameters otherVal) {
        
            // All fields must be the same to conclude equality.
            if (!Objects.equals(type, otherVal.type))
                return false;
            else if (!Objects.equals(url, otherVal.url))
                return false;
            else if (!Objects.equals(user, otherVal.user))
                return false;
            else if (!Objects.equals(password, otherVal.password))
                return false;
            else
                return true;
            
        } else {
        
            return false;
            
        }
    }
    
    @Override
    public final int hashCode() {
    
        return Objects.hash(type, url, user, password);
        
    }

    @Override
    public final String toString() {

        // Example: user "sa" and URL "jdbc:derby:db" give the pool key, then ":{", the driver
        // spec, then "->sa@jdbc:derby:db}". The password is never appended.
        StringBuilder ret = new StringBuilder(getPoolKey());
        
        ret.append(":{");
        
        ret.append(type.getDriverClassSpec());
        
        // If there's no URL, then there's nothing much else worth showing.
        if (url != null) {
            
            ret.append("->");
            if (user != null) {
                ret.append(user);
                ret.append("@");
            }
            ret.append(url);
        }
        
        ret.append("}");
        
        return ret.toString();

    }
    
    @Override
    public final String getUrl() {
        return url;
    }
    
    @Override
    public final String getUser() {
        return user;
    }
    
    @Override
    public final ConnectionFactory createConnectionFactory() {
        return new DriverManagerConnectionFactory(url, user, password);
    }

    @Override
    public final JdbcType getType() {

        return type;
        
    }

    /**
     * The key that will be used to identify this set of parameters in cached pooling connections.
     */
    private String key = null;

    @Override
    public final String getPoolKey() {
        // The key is computed on the first call only; later calls return the cached string.
        setPoolKey();
        return key;
    }

    @Override
    public ConnectionWrapper getWrappedConnection() throws SQLException {

        return ConnectionWrapper.createInstance(getConnection(), this);

    }

    @Override
    public void saveInstance(PutProperty namespace) {

        SimpleProperties.saveString(namespace, PROP_NAME_USER, user, "");
        // The password goes through the encrypted save, while the user is stored as a plain string
        // with "" as its default.
        SimpleProperties.saveLicenseEncrypted(namespace, PROP_NAME_PASSWORD, password);

        type.saveProperties(url, namespace);

    }

    @Override
    public void modifyScopeForEditor(Scope scope, GetProperty namespace) {

        type.modifyScopeForEditor(url, scope, namespace);

        // A null user is shown to the editor as "".
        scope.setVariable("user", StringUtils.defaultString(user));
        
        // Use a dummy value rather than exposing the real password.
        scope.setVariable("password", password == null ? "" : "xxXXxxXXxx");
        scope.setVariable("password_confirm", password == null ? "" : "xxXXxxXXxx");

        // May already have been set.
        if (!scope.hasVariable("typeOptions"))
            scope.setVariable("typeOptions", getTypeOptions());

    }

    protected List<SimplestSelectOption> getTypeOptions() {
        return ImmutableList.of(
            new SimplestSelectOption("derby_local", i18n.core("extjdbcsetup_custom_jdbc_connection_type_option_derby_local")),
            new SimplestSelectOption("derby_network", i18n.core("extjdbcsetup_custom_jdbc_connection_type_option_derby_net")),  
            new SimplestSelectOption("derby_oracle", i18n.core("extjdbcsetup_custom_jdbc_connection_type_option_oracle")));
    }

    /**
     * Lazily compute the pool key from the type and the hash code.
     */
    private final synchronized void setPoolKey() {

        // Synchronized so that concurrent first calls do not race on the field. Example: a hash
        // code of 255 gives the type followed by "-ff".
        if (key == null) key = getType() + "-" + Integer.toHexString(hashCode());
        
    }

}
