package com.evrivel.mobile.eossdk;

/**
 * One EvaluateJS call that waits in {@link EOSOverlayEvaluatorJS} until the page can run it.
 */
public final class EOSOverlayQueuedEvaluateJavascript {

  /** The unique identifier to tie the EvaluateJS call to the async response. */
  public final long RequestId;

  /** If true, a result will be reported once the evaluation is performed. */
  public final boolean bWantsResult;

  /** The Javascript source to evaluate. */
  public final String Source;

  public EOSOverlayQueuedEvaluateJavascript(long requestId, boolean wantsResult, String source) {
    RequestId = requestId;
    bWantsResult = wantsResult;
    Source = source;
  }
}
