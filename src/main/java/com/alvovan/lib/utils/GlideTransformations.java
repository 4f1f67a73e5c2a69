/*
 * Declares an empty public class with no fields or methods.
 */
package com.alvovan.lib.utils;

public class GlideTransformations {
}
