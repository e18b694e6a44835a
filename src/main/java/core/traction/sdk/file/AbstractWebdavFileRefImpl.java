/*
 * Abstract base that ties the shared file-reference code to the WebDAV file-reference interface.
 */
package core.traction.sdk.file;

import tsi.sdk.Context_;

public abstract class AbstractWebdavFileRefImpl
	extends AbstractFileRefImpl
	implements WebdavFileRefImpl
{
	public AbstractWebdavFileRefImpl(Context_ ctx, String uriSpec) {
		super(ctx, uriSpec);
	}
}
