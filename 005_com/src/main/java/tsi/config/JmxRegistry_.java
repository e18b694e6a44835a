/*
 * Registers objects with the JVM's platform MBean server on behalf of configured providers and
 * reports the registered beans as JSON. init loads the providers from the configuration directory
 * and hands each one its own RegistryImpl, which builds an ObjectName from arguments or provider
 * settings and records every successful registration in the shared names list. registerCustom uses
 * the same path for a single object outside the configured providers. clearCaches unregisters
 * everything in names, and getJmxBeansAsJson serializes the same list through JmxBeanSerializer,
 * which init registers.
 */
package tsi.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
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

public class JmxRegistry_ extends AbstractConfiguredElementFactory{
	/**
	 * Inner, non-static class, so successful registrations are added to the enclosing factory's
	 * names list that clearCaches and getJmxBeansAsJson read.
	 */
	public final class RegistryImpl
	implements JmxRegistry
	{
		/**
		 * Provider whose configuration supplies the domain, type and name defaults for every bean
		 * registered through this registry.
		 */
		private JmxBeanProvider cur;

		public RegistryImpl(final JmxBeanProvider cur){
			this.cur = cur;
		}

		@Override
		public boolean addMBean(final Object object){
			return addMBean(object, null, null);
		}

		@Override
		public boolean addMBean(final Object object, final String name){
			return addMBean(object,null, name);
		}

		@Override
		public boolean addMBean(final Object object, final String type, final String name){
			// Any failure while reading the configuration is logged and reported as false rather
			// than thrown to the provider.
			try {
				final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				final Configuration config = cur.getConfiguration();
				final String domain = SimpleProperties.loadString(config, "domain", "com.bralatix");
				// Builds a name like "com.bralatix:type=Cache,name=main"; the name part is left
				// out when neither the argument nor the config gives one, and type falls back to
				// the configuration's name.
				final String typeValue = type == null ? SimpleProperties.loadString(config, "type", config.getName()) : type;
				final String nameValue = name == null ? SimpleProperties.loadString(config, "name", null) : name;
				String objectName = domain + ":type=" + typeValue;
				if (nameValue != null) {
					objectName += ",name=" + nameValue;
				}
				return addMBean(mbs, object, objectName);
			}catch(Exception e){
				Debug.logSevere(e, "Unexpected error encountered attempting to register MBean " + object);
			}
			return false;
		}

		/**
		 * Records the name only after registerMBean succeeds, so a malformed or duplicate name
		 * never enters names and is never unregistered later.
		 */
		private final boolean addMBean(final MBeanServer mbs, final Object object, final String objectName){
			try{
				final ObjectName beanObjectName = new ObjectName(objectName);
				mbs.registerMBean(object, beanObjectName);
				names.add(beanObjectName);
				return true;
			}catch(MalformedObjectNameException|InstanceAlreadyExistsException|MBeanRegistrationException|NotCompliantMBeanException e){
				Debug.logSevere(e, "Failed to register MBean " + object + " (" + objectName + ")");
			}
			return false;
		}
	}

	/**
	 * Writes each bean as {"name": {domain and key properties}, "attributes": {...}}, reading the
	 * current attribute values live from the platform server at serialization time.
	 */
	private final static class JmxBeanSerializer implements JsonSerializer<ObjectName>{
		@Override
		public JsonElement serialize(final ObjectName src, final Type typeOfSrc, final JsonSerializationContext context){
			final JsonObject ret = new JsonObject();
			final JsonObject name = new JsonObject();
			name.addProperty("domain", src.getDomain());
			final Hashtable<String, String> keyPropertyList = src.getKeyPropertyList();
			for (Map.Entry<String, String> pair : keyPropertyList.entrySet()){
				name.addProperty(pair.getKey(), pair.getValue());
			}
			ret.add("name", name);
			final JsonObject attrs = new JsonObject();
			final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			try{
				final MBeanInfo mBeanInfo = mbs.getMBeanInfo(src);
				final MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();
				for (MBeanAttributeInfo attribute : attributes){
					final String key = attribute.getName();
					final Object value;
					// A failing attribute read is logged and only that attribute is left out; the
					// rest of the bean is still written.
					try{
						value = mbs.getAttribute(src, key);
					}catch(Exception e){
						Debug.logSevere(e, "Failed to read attribute " + key + " of MBean " + src);
						continue;
					}
					// Numbers, characters and booleans keep their JSON types; anything else,
					// including a null value, becomes its String.valueOf text.
					if(value instanceof Number){
						attrs.addProperty(key, (Number)value);
					}else if(value instanceof Character){
						attrs.addProperty(key, (Character)value);
					}else if(value instanceof Boolean){
						attrs.addProperty(key, (Boolean)value);
					}else{
						attrs.addProperty(key, String.valueOf(value));
					}
				}
			}catch(Exception e){
				Debug.logSevere(e, "Failed to read attributes of MBean " + src);
			}
			ret.add("attributes", attrs);
			return ret;
		}
	}

	private static final String	JMX_DIR = "jmx";

	private static final String PROVIDERS_DIR = JMX_DIR + File.separator + "providers";

	/**
	 * Providers created from the files under the providers directory, keyed as the loader fills
	 * the map.
	 */
	private final Map<String, JmxBeanProvider> providers = new HashMap<String, JmxBeanProvider>();
	//for use in listing the metrics
	private final ArrayList<ObjectName> names = new ArrayList<ObjectName>();
	private final GsonBuilder gson = new GsonBuilder();

	/**
	 * Providers register their beans before the serializer is added to the builder; JSON produced
	 * by getJmxBeansAsJson only uses JmxBeanSerializer once init has run.
	 */
	public final void init(String configdir){
		final String dir = configdir + File.separator + PROVIDERS_DIR;
		loader().createConfiguredElements(dir, JmxBeanProvider.class, null, providers);
		for (Map.Entry<String, JmxBeanProvider> entry : providers.entrySet()){
			final JmxBeanProvider cur = entry.getValue();
			cur.registerJmxBeans(new RegistryImpl(cur));
		}
		gson.registerTypeAdapter(ObjectName.class, new JmxBeanSerializer());
	}

	public void registerCustom(String type, String name, Object mBean){
		final JmxBeanProvider custom = new JmxBeanProvider(){
			@Override
			public final void registerJmxBeans(final JmxRegistry registry){
				registry.addMBean(mBean, type, name);;
			}
		};
		// An empty configuration makes the domain default to "com.bralatix" unless type and name
		// are supplied.
		custom.setConfiguration(ServerConfiguration.getInstance().createConfiguration(null, Collections.emptyMap()));
		custom.registerJmxBeans(new RegistryImpl(custom));
	}

	/**
	 * Unregisters every recorded bean, ignoring failures, and empties the names list.
	 */
	public final void clearCaches(){
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		for(ObjectName name : names){
			try{
				mbs.unregisterMBean(name);
			}catch(Exception e){
				//ignore
			}
		}
		// The list is emptied even for names whose unregistration failed, so those beans are no
		// longer tracked.
		names.clear();
	}

	public final String getJmxBeansAsJson(){
		// A new Gson is built on each call and serializes names as a JSON array in registration
		// order.
		return gson.create().toJson(names);
	}
}
