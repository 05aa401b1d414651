package com.garnelio.colorin;

/**
 * Stand-in for the HTTP utility library's request callback: the same text callback as
 * HttpCallback (onSuccess gets the body String), under the name FeedbackActivity uses.
 */
public abstract class RequestCallback<T> extends HttpCallback<T> {
}
