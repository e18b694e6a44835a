package com.bralatix.admin.kerberos;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bralatix.sdk.ConfigurationException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.junit.jupiter.api.Test;

/**
 * The server's Kerberos login context of KerberosConfig, through the class itself: no page shows its outcome without a
 * key distribution center to issue a ticket.
 */
class KerberosConfigTest {

    /** The server login fails (here its login module can't be loaded): the next use logs in again, not handing out a context never logged in. */
    @Test
    void failedServerLoginIsTriedAgain() throws Exception {
        LoginContext login = new LoginContext(KerberosConfig.JAAS_CONFIG_ENTRY_NAME, null, null, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry("no.such.LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of()) };
            }
        });
        Class<?> loggedIn = Class.forName(KerberosConfig.class.getName() + "$LoggedInLoginContext");
        Constructor<?> context = loggedIn.getDeclaredConstructor(KerberosConfig.class, LoginContext.class);
        context.setAccessible(true);
        Object serverLogin = context.newInstance(null, login);
        Method get = loggedIn.getMethod("get");
        get.setAccessible(true);
        for (int use = 0; use < 2; use++) {
            assertInstanceOf(ConfigurationException.class,
                    assertThrows(InvocationTargetException.class, () -> get.invoke(serverLogin)).getCause());
        }
    }
}
