/*
 * Offers one static method that does nothing and returns immediately.
 */
package com.pelvania.hybrid;

public abstract class EmptyHelper {

    public static void doNothing() {
    }
}
