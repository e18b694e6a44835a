/*
 * Signals that a digest could not be produced. createInstance uses the error message that
 * DigestTag returns for the request and falls back to a generic message when that value is null.
 */
package core.traction.digest;

import core.traction.sdk.view.tag.DigestTag;

import java.util.Objects;

import tsi.http.TsiServletRequest;

public final class DigestGenerationFailedException extends DigestProcessingException
{
	private static final long serialVersionUID = -7305519486148319220L;

	public static final DigestGenerationFailedException createInstance(TsiServletRequest servletRequest)
	{
		return new DigestGenerationFailedException(Objects.toString(DigestTag.getErrorMessage(servletRequest), "digest generation failed"));
	}

	public DigestGenerationFailedException()
	{
		super();
	}

	public DigestGenerationFailedException(String message)
	{
		super(message);
	}

	public DigestGenerationFailedException(Throwable cause)
	{
		super(cause);
	}

	public DigestGenerationFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
