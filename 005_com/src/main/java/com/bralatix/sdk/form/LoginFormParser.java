package com.bralatix.sdk.form;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.FormattedMessage;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Abstract class which may be extended to include logic for processing
 * login form posts.
 */
@SuppressWarnings("nls")

public abstract class LoginFormParser extends StandardFormParser {
    /**
     * Namespace of the login error properties in the URL.
     */
    public static final String LOGIN_ERROR = "login_error";

    /**
     * Save the message into the login error properties of the URL.
     */
    public static final void setErrorMessage(TractionUrl url, FormattedMessage message) {
        message.saveInstance(getReadWriteLoginErrorProperties(url));
    }

    /**
     * Recover the message from the URL, or return null if none is stored.
     */
    public static final FormattedMessage getErrorMessage(CTractionUrl url) {
        FormattedMessage message = new FormattedMessage();
        if (message.loadInstance(getReadOnlyLoginErrorProperties(url))) {
            return message;
        }

        // No message is stored.
        return null;
    }

    private static class LoginErrorGetProperty<G extends GetProperty> implements GetProperty {
        protected final G loginErrorProps;

        private LoginErrorGetProperty(G loginErrorProps) {
            this.loginErrorProps = loginErrorProps;
        }

        @Override
        public final String getName() {
            return "gen'd URL error store";
        }

        @Override
        public final String getProperty(String name) {
            String value = loginErrorProps.getProperty(name);

            if ("t".equals(name) && value == null) {
                return "sec";
            } else if ("a_count".equals(name)) {
                int count = 0;
                while (getProperty("a" + count) != null) {
                    count++;
                }

                return String.valueOf(count);
            }

            return value;
        }

        @Override
        public final String[] getPropertyNames() {
            Set<String> asSet = Sets.union(ImmutableSet.copyOf(loginErrorProps.getPropertyNames()),
                    ImmutableSet.of("t", "a_count"));

            String[] ret = new String[asSet.size()];
            asSet.toArray(ret);
            return ret;
        }
    }

    private static final class LoginErrorGetPutProperty extends LoginErrorGetProperty<GetPutProperty> implements
            GetPutProperty {
        private LoginErrorGetPutProperty(GetPutProperty store) {
            super(store);
        }

        @Override
        public final void putProperty(String name, String value) {
            if ("a_count".equals(name)) {
                return; // Ignore this property.  It is generated.
            }
            if ("t".equals(name) && "sec".equals(value)) {
                // Ignore the default value; it is supplied again when read.
                return;
            }
            
            loginErrorProps.putProperty(name, value);
        }
    }

    public static final GetPutProperty getReadWriteLoginErrorProperties(GetPutProperty store) {
        return new LoginErrorGetPutProperty(store.getNamespace(LOGIN_ERROR));
    }

    private static final GetProperty getReadOnlyLoginErrorProperties(CTractionUrl url) {
        return new LoginErrorGetProperty<GetProperty>(url.getNamespace(LOGIN_ERROR));
    }

    /**
     * Tags which the login form parser uses to exchange information.
     */
    public static final String LOGIN_EXEC = "login_exec";
    public static final String LOGIN_USERNAME = "login_username";
    public static final String LOGIN_PASSWORD = "login_password";
    public static final String LOGIN_DURATION = "login_duration";
    public static final String LOGIN_GOTO = "login_goto";
    public static final String LOGIN_LOCALE = "login_locale";
    public static final String LOGIN_IP_BASED = "login_ipbased";

    
    /**
     * Pattern expecting a protocol type URL string beginning with
     * <code>PROTOCOL://</code>, something like <code>HTTP://</code> or
     * <code>HTTPS://</code>
     */
    private static final Pattern PROTOCOL_START_PATTERN = Pattern.compile("^[A-Za-z]+://.*");
 }
