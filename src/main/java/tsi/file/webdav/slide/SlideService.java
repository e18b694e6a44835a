/*
 * Shares one instance that resolves WebDAV resources for a context and lists their children, in
 * full or paged, timing each listing with a meter and rethrowing wrapped WebDAV checked exceptions
 * as themselves.
 */
package tsi.file.webdav.slide;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.meter.Meter;

import org.apache.webdav.lib.WebdavException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavResources;
import org.apache.webdav.lib.WebdavRuntimeException;
import org.apache.webdav.lib.methods.PropFindMethod;

import tsi.sdk.Context_;

/**
 * Service class to perform common operations over WebDAV using {@link WebdavResource}
 * and Slide. 
 */
@Beta
public final class SlideService {
	
	/**
	 * Created eagerly at class load; the private constructor leaves getInstance as the only way to
	 * obtain it.
	 */
	private static final SlideService instance = new SlideService();
	public static final SlideService getInstance() { return SlideService.instance; }
	
	private SlideService() {
	}

	
	public final WebdavResource getResource(final Context_ ctx, final String uri) {
		// Resolves the resource with draft preview mode off.
		return SlideClientFile.createInstanceForAllowedResource(ctx, uri, false, null, false).getResourceWrapper().get();
	}

	/**
	 * Retrieve all child resources; a wrapped {@link WebdavException} is rethrown unwrapped.
	 */
	public final WebdavResources getAllChildResources(final WebdavResource resource) throws WebdavException {
		// The try-with-resources stops the timer whether the listing returns or throws.
		try (final Resource runningTimer = Meter.webdavRequestListResourcesAll.getTimer().start()) {
			return resource.listWebdavResources();
		} catch (final WebdavRuntimeException ex) {
			// Only a cause of type WebdavException is unwrapped; any other runtime exception is
			// rethrown unchanged.
			if (ex.getCause() instanceof WebdavException) throw (WebdavException)ex.getCause();
			else throw ex;
		}
	}
	
	/**
	 * Retrieve child resources paginated.
	 */	
	public final WebdavResources getChildResources(final WebdavResource resource, final int skip, final int limit, final String sortOrder, final String directorySortOption, final String nameFilter) throws WebdavException {
		try (final Resource runningTimer = Meter.webdavRequestListResourcesPaged.getTimer().start()) {
			// A null or empty name filter means no filtering; otherwise only children whose names
			// contain the text are listed.
			final PropFindMethod.FilterSpec filter = ((nameFilter != null) && !nameFilter.isEmpty()) ? PropFindMethod.FilterSpec.nameContains(nameFilter) : null;	
			return resource.listWebdavResourcesWithPagination(skip, limit, sortOrder, directorySortOption, filter);
		} catch (final WebdavRuntimeException ex) {
			// Same unwrapping as the full listing, so callers handle one checked exception type.
			if (ex.getCause() instanceof WebdavException) throw (WebdavException)ex.getCause();
			else throw ex;
		}
	}

}
