/*
 * Serializes HTML-cleaner tag trees and rewrites the attributes of each img tag through a mapper
 * kept in the context's shared data, or drops the tag. setup or setImageURLMapper stores the
 * mapper under one fixed key. Serialization looks it up through the request bound to the current
 * thread, so a mapper applies only if it was stored in that request's context. The AutoCloseable
 * returned by setup clears the key on close, which suits try-with-resources.
 */
package core.traction.sdk.edit;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;

import tsi.http.TsiServletRequest;
import tsi.util.ThreadLocalData_;

/**
 * {@code ImageTagAttributeTransformingHtmlCleanerSerializer} is a simple {@link SimpleHtmlSerializer} serializer which invokes a user-definable image tag attribute transforming/mapping function, and links it to the current request (as exposed via {@link ThreadLocalData_#getRequest()}).
 */
@Beta
public final class ImageTagAttributeTransformingHtmlCleanerSerializer extends SimpleHtmlSerializer {

	/**
	 * apply receives an unmodifiable view of the tag's attributes and returns the replacement map,
	 * or null to keep the attributes as they are.
	 */
	public static interface ImageTagAttributeMapper extends UnaryOperator<Map<String, String>> {
		/**
		 * When true, a null result from apply drops the whole img tag from the output.
		 */
		public default boolean omitImgTagOnNull() { return false; }
	}

	public static final AutoCloseable setup(Context ctx, ImageTagAttributeMapper mapper) {
		setImageURLMapper(ctx, mapper);
		return new AutoCloseable() {
			@Override
			public final String toString() { return "SharedData cleanup action for "+String.valueOf(mapper); }

			@Override
			public final void close() {
				clearImageURLMapper(ctx);
			}
		};
	}

	private static final String SHARED_DATA_KEY_IMAGE_URL_MAPPER = "__ImageURLMapper";

	public static final void setImageURLMapper(Context ctx, ImageTagAttributeMapper mapper) {
		ctx.getSharedData().put(SHARED_DATA_KEY_IMAGE_URL_MAPPER, mapper);
	}

	public static final void clearImageURLMapper(Context ctx) {
		ctx.getSharedData().remove(SHARED_DATA_KEY_IMAGE_URL_MAPPER, ImageTagAttributeMapper.class);
	}

	private static final ImageTagAttributeMapper getImageTagAttributeMapper() {
		TsiServletRequest req = ThreadLocalData_.getRequest();
		// With no request bound to the thread, no mapper applies and img tags are written
		// unchanged.
		if (req == null) return null;
		return req.ctx.getSharedData().get(SHARED_DATA_KEY_IMAGE_URL_MAPPER, ImageTagAttributeMapper.class);
	}

	public ImageTagAttributeTransformingHtmlCleanerSerializer(final CleanerProperties props, final GetProperty otherProperties) {
		super(props);
	}

	@Override
    protected final void serialize(final TagNode tagNode, final Writer writer) throws IOException {
    	// The name comparison ignores case, so both img and IMG match. A false result skips this
    	// node entirely, including its children.
    	if("IMG".equalsIgnoreCase(tagNode.getName()) && !adjustImageSource(tagNode)) return;

    	super.serialize(tagNode, writer);
    }

	/**
	 * Adjust an {@code <img>} tag's attributes using the mapper of the current request.
	 * @param imgTagNode the {@code <img>} tag
	 * @return whether the tag should still be serialized.
	 */
	private final boolean adjustImageSource(final TagNode imgTagNode) {
		final ImageTagAttributeMapper mapper = getImageTagAttributeMapper();
		if(mapper == null) return true;

		// The unmodifiable wrapper stops the mapper from editing the node's own map in place.
		final Map<String, String> updatedAttributes = mapper.apply(Collections.unmodifiableMap(imgTagNode.getAttributes()));
		if(updatedAttributes == null) {
			return !mapper.omitImgTagOnNull();
		}
		// The returned map replaces all attributes, so any attribute the mapper leaves out is
		// lost: for example, {src=a.png, alt=x} mapped to {src=b.png} drops alt.
		imgTagNode.setAttributes(updatedAttributes);
		return true;
	}
}
