package com.evrivel.mobile.eossdk;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Helper class for managing evaluation of Javascript in the context of an EOSOverlay.
 * <p>
 * A helper class is necessary because we want to be able to enqueue evaluations in the case that
 * the OverlayBrowser has not initialized yet.
 */
public class EOSOverlayEvaluatorJS {

  /**
   * Queue of requested EvaluateJS calls that will occur after the OverlayBrowser is finished
   * initializing.
   */
  private final ArrayList<EOSOverlayQueuedEvaluateJavascript> DeferredEvaluateJSSource = new ArrayList<>();

  /**
   * The web view that this evaluator evaluates Javascript in.
   */
  @NonNull
  private final EOSOverlayWebView WebView;

  /**
   * The overlay that this evaluator is tied to.
   */
  @NonNull
  private final EOSOverlayId OverlayId;

  /**
   * Evaluator that is active while the OverlayBrowser is initializing.
   * <p>
   * This evaluator enqueues any calls for later processing in DeferredEvaluateJSSource.
   *
   * @see #DeferredEvaluateJSSource
   */
  private final IEvaluatorJS DeferredEvaluator = new IEvaluatorJS() {

    /**
     * Enqueues the requested Javascript evaluation for later processing in DeferredEvaluateJSSource.
     *
     * @param RequestId The unique identifier to tie the EvaluateJS call to the async response.
     * @param bWantsResult If true, a result will be reported once the evaluation is performed.
     * @param InputSource The Javascript source to evaluate.
     * @return Always returns true.
     */
    @Override
    public boolean EvaluateJS(final long RequestId, final boolean bWantsResult, final String InputSource) {
      // ArrayList.add always returns true here, so deferring never fails. Entries keep their call
      // order and are replayed in that order once forwarding starts.
      return DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(RequestId, bWantsResult, InputSource));
    }
  };

  /**
   * Evaluator that is active while the OverlayBrowser is fully functional.
   * <p>
   * This evaluator forwards the Javascript source to the native web view framework, and handles
   * ferrying the result back to UE.
   *
   * @see android.webkit.WebView#evaluateJavascript(String, android.webkit.ValueCallback)
   */
  private final IEvaluatorJS ForwardedEvaluator = new IEvaluatorJS() {

    /**
     * Forwards an evaluation request to the native flow and asynchronously reports back any results.
     *
     * @param RequestId The unique identifier to tie the EvaluateJS call to the async response.
     * @param bWantsResult If true, will ensure to return a result to OnEvaluateJavascriptResult.
     * @param InputSource The Javascript source to evaluate.
     * @return Always returns true.
     */
    @Override
    public boolean EvaluateJS(final long RequestId, final boolean bWantsResult, final String InputSource) {
      // The callback runs later, after this method has already returned true. RequestId is what
      // ties the late result back to its request.
      WebView.evaluateJavascript(InputSource, (EvalOutput) -> {
        EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS (Completed), RequestId: " + RequestId + ", bWantsResult: " + bWantsResult + ", EvalOutput: " + EOSLog.Redact(EvalOutput));
        // The script runs whether or not a result is wanted. Without bWantsResult the output is
        // only logged.
        if (bWantsResult) {
          EOSOverlay.OnEvaluateJavascriptResult(OverlayId.InstanceId, OverlayId.BrowserId, RequestId, EvalOutput);
        }
      });
      return true;
    }

    @Override
    public void EvaluatePending() {
      // Only the forwarded evaluator drains the queue, because the deferred one keeps the default
      // no-op EvaluatePending. Queued calls therefore run only after Forward() and an explicit
      // EvaluatePending on the returned evaluator.
      for (EOSOverlayQueuedEvaluateJavascript Queued : DeferredEvaluateJSSource) {
        EvaluateJS(Queued.RequestId, Queued.bWantsResult, Queued.Source);
      }
      // Cleared once after the loop, since removing entries inside the for-each would throw
      // ConcurrentModificationException.
      DeferredEvaluateJSSource.clear();
    }
  };

  /**
   * Currently active evaluator for handling an EvaluateJS call.
   */
  private IEvaluatorJS ActiveEvaluator = DeferredEvaluator;

  /**
   * Interface defining the core interactions with the evaluator class.
   */
  public interface IEvaluatorJS {

    /**
     * Main entry point for asking the current evaluator to attempt to evaluate the requested
     * Javascript.
     *
     * @param RequestId    The unique identifier to tie the EvaluateJS call to the async response.
     * @param bWantsResult If true, the OnEvaluateJavascriptResult callback will also be triggered.
     * @param Source       The Javascript source to evaluate.
     * @return Returns true if the Javascript evaluation request was successful. A return value of true does not necessarily mean that the Javascript itself was valid.
     */
    boolean EvaluateJS(long RequestId, boolean bWantsResult, String Source);

    /**
     * Method called to notify the evaluator to conclude any pending evaluations.
     * <p>
     * Evaluators that need to do any processing of buffered evaluation requests should override
     * this method.
     */
    default void EvaluatePending() {
      // The default implementation does nothing, as it has no buffered requests to process.
    }
  }

  /**
   * Constructs an EOSOverlayEvaluatorJS and stores the web view and overlay that it is tied to.
   *
   * @param webView   The web view responsible for representing the documents we're evaluating Javascript for.
   * @param overlayId The overlay that this evaluator is tied to.
   */
  public EOSOverlayEvaluatorJS(@NonNull final EOSOverlayWebView webView, @NonNull final EOSOverlayId overlayId) {
    WebView = webView;
    OverlayId = overlayId;
  }

  /**
   * Switching back to deferring keeps any entries already queued. Later calls through Get() are
   * queued again.
   */
  public IEvaluatorJS Defer() {
    return ActiveEvaluator = DeferredEvaluator;
  }

  /**
   * Switching does not flush the queue by itself. Call EvaluatePending on the returned evaluator
   * to run the deferred requests.
   */
  public IEvaluatorJS Forward() {
    return ActiveEvaluator = ForwardedEvaluator;
  }

  public IEvaluatorJS Get() {
    return ActiveEvaluator;
  }

  /**
   * Compares identity against the two fixed evaluator instances, so exactly one of IsDeferred and
   * IsForwarded is true.
   */
  public boolean IsDeferred() {
    return ActiveEvaluator == DeferredEvaluator;
  }

  public boolean IsForwarded() {
    return ActiveEvaluator == ForwardedEvaluator;
  }
}
