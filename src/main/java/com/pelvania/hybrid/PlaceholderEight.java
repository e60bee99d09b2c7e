/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.pelvania.hybrid;

public abstract class PlaceholderEight {
}
