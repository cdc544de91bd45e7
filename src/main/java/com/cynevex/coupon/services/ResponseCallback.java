/*
 * The shape of every ApiClient callback; each request calls it exactly once.
 */
package com.cynevex.coupon.services;

/**
 * Receives the body of a server reply on the main thread. A null body means the request failed
 * (no connection, a timeout or an error status).
 */
public interface ResponseCallback {

    void onResponse(String response);
}
