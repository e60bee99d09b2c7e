/*
 * Declares an empty public abstract class with no members or behaviour.
 */
package com.pelvania.hybrid;

public abstract class KcbBase
{
}
