/*
 * A view token that points at a target id, with a transclude option and the target as typed.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.TractionId;

public interface ReferenceToken extends ViewToken 
{
   public TractionId getTarget();

   public TranscludeOption getTranscludeOption();

   public String getTargetAsTyped();
}
