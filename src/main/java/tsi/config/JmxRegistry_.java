/*
 * Registers MBeans on the platform MBean server on behalf of configured providers, and can dump
 * every registered bean, with its current attribute values, as JSON. The constructor loads
 * JmxBeanProvider objects from the jmx/providers folder and gives each one a RegistryImpl bound to
 * it, so object names are built from that provider's configuration. Each successful registration
 * appends its ObjectName to a shared list. Both JSON dumps serialize that list through
 * JmxBeanSerializer, and onBeforeUnloading walks it to unregister the beans.
 */
package tsi.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class JmxRegistry_ extends AbstractConfiguredElementFactory {
  public static final JmxRegistry_ createInstance(String configDirectoryPath) {
    return new JmxRegistry_(configDirectoryPath);
  }

  private static final String JMX_DIR = "jmx";
  private static final String PROVIDERS_DIR = JMX_DIR + File.separator + "providers";

  /**
   * Turns an ObjectName into an object with two parts: a name part holding the domain plus each
   * key property, and an attributes part read live from the MBean server at serialization time.
   */
  private static final class JmxBeanSerializer implements JsonSerializer<ObjectName> {
    @Override
    public JsonElement serialize(ObjectName src, Type typeOfSrc, JsonSerializationContext context) {
      final JsonObject ret = new JsonObject();

      final JsonObject name = new JsonObject();
      name.addProperty("domain", src.getDomain());

      final Hashtable<String, String> keyPropertyList = src.getKeyPropertyList();
      for (final Map.Entry<String, String> entry : keyPropertyList.entrySet()) {
        name.addProperty(entry.getKey(), entry.getValue());
      }

      ret.add("name", name);

      final JsonObject attrs = new JsonObject();

      final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
      try {
        final MBeanInfo mBeanInfo = mbs.getMBeanInfo(src);
        final MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();
        for (final MBeanAttributeInfo attribute : attributes) {
          final String key = attribute.getName();
          final Object value;
          try {
            value = mbs.getAttribute(src, key);
          } catch (Exception e) {
            Debug.logSevere(e, "Failed to read attribute " + key + " of MBean " + src);
            continue;
          }
          // Numbers, characters and booleans keep their JSON type; everything else, including
          // null, is written as its String.valueOf text, so a null attribute appears as the string
          // null.
          switch (value) {
          case null:
            attrs.addProperty(key, String.valueOf(value));
            break;
          case Number number:
            attrs.addProperty(key, number);
            break;
          case Character c:
            attrs.addProperty(key, c);
            break;
          case Boolean b:
            attrs.addProperty(key, b);
            break;
          default:
            attrs.addProperty(key, String.valueOf(value));
            break;
          }
        }
      } catch (Exception e) {
        Debug.logSevere(e, "Failed to read attributes of MBean " + src);
      }

      ret.add("attributes", attrs);

      return ret;
    }
  }

  /**
   * Each instance is bound to one provider, whose configuration supplies the defaults for domain,
   * type and name.
   */
  private final class RegistryImpl implements JmxRegistry {
    private final JmxBeanProvider cur;

    public RegistryImpl(JmxBeanProvider cur) {
      this.cur = cur;
    }

    @Override
    public boolean addMBean(Object object) {
      // Passing null for both type and name makes each of them fall back to the provider
      // configuration.
      return addMBean(object, null, null);
    }

    @Override
    public boolean addMBean(Object object, String name) {
      return addMBean(object, null, name);
    }

    @Override
    public boolean addMBean(Object object, String type, String name) {

      try {
        final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        final Configuration config = cur.getConfiguration();
        // Domain, type and name come from the provider configuration, falling back to
        // "com.bralatix" and the configuration name for type. Example: type=Cache, name=main gives
        // "com.bralatix:type=Cache,name=main".
        final String domain = SimpleProperties.loadString(config, "domain", "com.bralatix");
        if (type == null) {
          type = SimpleProperties.loadString(config, "type", config.getName());
        }

        if (name == null) {
          name = SimpleProperties.loadString(config, "name", null);
        }

        String objectName = domain + ":type=" + type;

        // Without a name, the object name has only the type key, for example domain:type=Cache.
        if (name != null) {
          objectName += ",name=" + name;
        }

        return addMBean(mbs, object, objectName);
      } catch (Exception e) {
        Debug.logSevere(e, "Unexpected error encountered attempting to register MBean " + object);
      }
      return false;
    }

    private final boolean addMBean(MBeanServer mbs, Object object, String objectName) {
      try {
        final ObjectName beanObjectName = new ObjectName(objectName);
        mbs.registerMBean(object, beanObjectName);
        // The name is recorded only after the server accepts the bean, so the list holds only
        // beans this registry registered.
        names.add(beanObjectName);
        return true;
      } catch (MalformedObjectNameException | InstanceAlreadyExistsException | MBeanRegistrationException
          | NotCompliantMBeanException e) {
        Debug.logSevere(e, "Failed to register MBean " + object + " (" + objectName + ")");
      }

      return false;
    }
  }

  private final Map<String, JmxBeanProvider> providers = new HashMap<String, JmxBeanProvider>();
  private final ArrayList<ObjectName> names = new ArrayList<ObjectName>();
  /**
   * The builder is kept, and create is called for each dump; the ObjectName adapter is registered
   * once, in the constructor.
   */
  private final GsonBuilder gson = new GsonBuilder();

  private JmxRegistry_(String configDirectoryPath) {
    super(configDirectoryPath);

    final String dir = configDirectoryPath + File.separator + PROVIDERS_DIR;
    initLoader().createConfiguredObjects(dir, JmxBeanProvider.class, null, providers);

    for (final Map.Entry<String, JmxBeanProvider> entry : providers.entrySet()) {
      final JmxBeanProvider cur = entry.getValue();
      // Each provider gets its own RegistryImpl, so its beans are named from its own
      // configuration.
      cur.registerJmxBeans(new RegistryImpl(cur));
    }

    gson.registerTypeAdapter(ObjectName.class, new JmxBeanSerializer());
  }

  public final void registerCustom(final String type, final String name, final Object mBean) {
    // Wraps the bean in a provider with an empty configuration of the given name, so only the
    // domain falls back to the default while type and name come from the arguments.
    final JmxBeanProvider custom = new JmxBeanProvider(SimpleProperties.getEmptyConfiguration(name)) {
      @Override
      public final void registerJmxBeans(JmxRegistry registry) {
        registry.addMBean(mBean, type, name);
      }
    };

    custom.registerJmxBeans(new RegistryImpl(custom));
  }

  public final String getJmxBeansAsJson() {
    // The names list is serialized as a JSON array, with each element produced by
    // JmxBeanSerializer using current attribute values.
    return gson.create().toJson(names);
  }

  public final void printJmxBeansAsJson(PrintWriter out) {
    gson.create().toJson(names, out);
  }

  public final void onBeforeUnloading() {
    final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    for (final ObjectName name : names) {
      try {
        // Failures to unregister are ignored, so one missing bean does not stop the rest from
        // being removed.
        mbs.unregisterMBean(name);
      } catch (Exception e) {
      }
    }
  }
}
