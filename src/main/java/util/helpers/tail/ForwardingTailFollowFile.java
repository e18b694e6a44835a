/*
 * Lets a subclass choose a TailFollowFile at runtime and tail it as its own. The file, the charset
 * and both hooks are forwarded, and each of these calls asks delegate() again.
 */
package util.helpers.tail;

import java.io.File;
import java.nio.charset.Charset;

public abstract class ForwardingTailFollowFile extends AbstractTailFollowFile 
{
	protected abstract TailFollowFile delegate();

	
	@Override
	protected Charset getCharset()
	{
		return delegate().getCharset();
	}
	@Override
	protected File getFile()
	{
		return delegate().getFile();
	}
	@Override
	protected void onBeforeRun(TailerLauncher tailer)
	{
		delegate().onBeforeRun(tailer);
	}
	@Override
	protected void onAfterRun(TailerLauncher tailer)
	{
		delegate().onAfterRun(tailer);
	}
	
}
