/*
 * Interface with two no-argument callbacks, one reporting success and one reporting failure.
 */
package com.pelvania.hybrid;

public interface ResultCallback {
    void onSuccess();
    void onFailure();
}
