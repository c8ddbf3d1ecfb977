/*
 * GetRequestTask hands it the answer's body, or "" when the request failed.
 */
package com.pridevio.vidyavikas_international;

public interface ResponseListener {
    void onFeeDetailsReceived(String response);
}
