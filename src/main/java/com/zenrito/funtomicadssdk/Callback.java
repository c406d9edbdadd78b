/*
 * Declares a single-method callback that receives one URL string.
 */
package com.zenrito.funtomicadssdk;

public interface Callback {
    public void callback(String url);
}
