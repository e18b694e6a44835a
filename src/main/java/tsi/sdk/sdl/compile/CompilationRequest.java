package tsi.sdk.sdl.compile;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.util.Timer;

import tsi.sdk.sdl.AbstractCompiledTemplate;
import tsi.sdk.sdl.SdlSource;

/**
 * The input/output contract for a compilation request.
 * A request bundles a goal ({@link #getTemplate()}) with material to achieve the goal ({@link #getSource()}).
 * This type clarifies the relationship between the consumer that requires the compile and the compilation service.
 */
@Beta
public interface CompilationRequest {
	
	/**
	 * @return the template to be compiled.
	 */
	public AbstractCompiledTemplate getTemplate();

	/**
	 * @return the source to be compiled.
	 */
	public SdlSource getSource();

	/**
	 * @return true when the implementation requires a compilation of the {@link #getSource()}.
	 * False when the source does not require recompilation or when the implementer decides
	 * that no compilation should occur.
	 */
	public boolean requiresCompilation();

	/**
	 * @return the Timer recording the cost of a compilation that occurs while satisfying this request.
	 */
	public Timer getCompilationTimer();

	/**
	 * Sets the result of running the dictated compilation.
	 * @param result — the compilation result.
	 */
	public void setResult(final CompilationResult result);
	
}
