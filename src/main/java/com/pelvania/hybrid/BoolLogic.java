/*
 * Returns true only when all three flags are true, checked left to right.
 */
package com.pelvania.hybrid;

abstract class BoolLogic {
    static boolean allTrue(boolean left, boolean middle, boolean right) {
        if (!left) return false;
        if (!middle) return false;
        if (!right) return false;
        return true;
    }
}
