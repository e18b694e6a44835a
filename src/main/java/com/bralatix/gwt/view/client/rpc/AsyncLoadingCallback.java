/*
 * Wraps an RPC callback so that a loading indicator starts when the callback is created and is
 * completed before the subclass sees the success result or the failure.
 */
package com.bralatix.gwt.view.client.rpc;

import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.view.client.LoadingRegistration;
import com.bralatix.gwt.view.client.ViewEngine;

public abstract class AsyncLoadingCallback<T> extends AsyncSuccessCallback<T> {
   public static <T> AsyncLoadingCallback<T> simpleDefault() {
      return new AsyncLoadingCallback<T>() {
         @Override
         protected final void onSuccessImpl(T result) {
         }
      };
   }

   /**
    * This initializer runs at construction, so the indicator appears as soon as the callback
    * object exists, not when the call is sent.
    */
   private final LoadingRegistration loadingRequest = ViewEngine.showLoading();

   protected abstract void onSuccessImpl(T result);

   protected void onFailureImpl(Throwable caught) {
      // By default, failures go on to the base class's onFailure handling.
      super.onFailure(caught);
   }

   @Override
   public final void onFailure(Throwable caught) {
      loadingRequest.onCompleted();

      onFailureImpl(caught);
   }

   @Override
   public final void onSuccess(T result) {

      // clear the loading
      loadingRequest.onCompleted();

      // call the overload
      onSuccessImpl(result);
   }

}
