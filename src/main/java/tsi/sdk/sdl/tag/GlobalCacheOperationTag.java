package tsi.sdk.sdl.tag;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * <div>Performs <code>get</code>, <code>put</code>, and <code>remove</code> operations on a global cache of SDL data.
 * The implementation is thread safe and the data is stored using Google's
 * <a target="_blank" href="https://github.com/google/guava/wiki/CachesExplained">cache API</a>.</div>
 * 
 * <p>
 * <b>SDL examples:</b><br>
 * <pre>
 * <code>
 *     <i>&lt;!-- put,              get,               or remove --&gt;
 *     &lt;sdl:gcache operation="..." name="myCache" /&gt;</i>
 * </code>
 * </pre>
 * 
 * <p>
 * <b>Java examples:</b><br>
 * 
 * <pre>
 * <code>
 * &lt;sdl:root&gt;
 * 
 *   &lt;!-- put --&gt;
 *   &lt;sdl:variable name="myMap" mapType="java.util.HashMap"&gt;
 *     &lt;sdl:numberentry key="1" data="1" value="10" /&gt;
 *     &lt;sdl:numberentry key="2" data="2" value="10" /&gt;
 *     &lt;sdl:numberentry key="3" data="3" value="10" /&gt;
 *     &lt;sdl:numberentry key="4" data="4" value="10" /&gt;
 *   &lt;/sdl:variable&gt;
 *   &lt;tsi_sdl:gcache operation="put" name="myMap" /&gt;
 * 
 * 
 *   &lt;!-- get --&gt;
 *   &lt;tsi_sdl:gcache operation="get" name="myOtherCache"&gt;
 *     &lt;sdl:foreach var="entry" source="myOtherCache" keyvar="key"&gt;... &lt;/sdl:foreach&gt;
 *   &lt;/tsi_sdl:gcache&gt;
 * 
 * 
 *   &lt;!-- remove --&gt;
 *   &lt;tsi_sdl:gcache operation="remove" name="myCache" /&gt;
 * &lt;/sdl:root&gt;
 * </code>
 * </pre>
 * 
 * @see Configuration#xml
 */
public final class GlobalCacheOperationTag extends Tag {

	/* XML ATTRIBUTES */
	private static final String PROP_NAME_OPERATION = "operation";

	/* INTERNAL ENUM */
	private static enum Operation {
		PUT, GET, REMOVE;

		/**
		 * Fails while the tag is being configured, not when it runs, if the operation attribute is
		 * blank or names no known operation.
		 */
		public static final Operation loadValidatedOperation(Configuration config) {
			String operationName = config.getProperty(PROP_NAME_OPERATION);
			if (StringUtils.isBlank(operationName))
				throw ConfiguredElement.missingOrBlankRequiredPropertyException(config, PROP_NAME_OPERATION);

			Operation operation = ObjectsUtil.enumFromString(Operation.class, operationName, null);
			if (operation == null)
				throw new ConfigurationException("Unknown operation value '" + operationName + "'.");

			return operation;
		}
	}

	/* STATIC */
	private static final Cache<String, Map<?, ?>> cache = CacheBuilder.newBuilder().softValues().build();

	/* member vars */
	private final Operation operation;

	/* ---- constructor ---------------------------------------------------- */
	public GlobalCacheOperationTag(Configuration config) {
		super(config);
		operation = Operation.loadValidatedOperation(config);
	}

	/* ---- eval ----------------------------------------------------------- */
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		switch (operation) {
		case PUT:
			put(scope, out);
			break;

		case GET:
			get(scope, out);
			break;

		case REMOVE:
			remove(scope, out);
			break;
		}
	}

	private final void put(Scope scope, PrintWriter out) {
		String variable = getAttributeValue("name", scope);
		if (variable == null)
			return;

		Object object = scope.getVariable(variable);
		if (object == null)
			return;

		if (object instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) object;
			// Stores the map object itself, so later changes to it through the scope variable are
			// visible to readers of the cache.
			cache.put(variable, map);

		} else {
			// Values that are not maps are not stored; only a debug message is written.
			Debug.sdl.println("Cannot add non-hashmap object of type ", object.getClass().getName(), " to cache ");
		}
	}

	private final void get(Scope scope, PrintWriter out) throws IOException {
		String variable = getAttributeValue("name", scope);
		// The cached map is bound only in a child scope, so it is visible to the nested content
		// but not after the tag.
		Scope s = scope.create(this);

		Map<?, ?> v = variable == null ? null : cache.getIfPresent(variable);
		// On a cache miss the variable is left unset in the child scope and the children are still
		// evaluated.
		if (v != null)
			s.setVariable(variable, v);

		evalChildren(s, out);
	}

	private final void remove(Scope scope, PrintWriter out) {
		String variable = getAttributeValue("name", scope);
		if (variable == null)
			return;

		cache.invalidate(variable);
	}
}
