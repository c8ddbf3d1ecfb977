/*
 * PostRequestTask hands it the answer's body, or "" when the request failed.
 */
package com.pridevio.vidyavikas_international.callbacks;

public interface ResponseCallback {
    void onResponseReceived(String response);
}
