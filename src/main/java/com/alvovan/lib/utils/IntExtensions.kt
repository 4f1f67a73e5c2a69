package com.alvovan.lib.utils

/**
 * Division as a float, e.g. 300.fDiv(12) is 25.0.
 */
fun Int.fDiv(divisor: Int): Float = toFloat() / divisor
