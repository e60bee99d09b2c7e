/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.pelvania.hybrid;

public abstract class ReservedStubL3 {
}
