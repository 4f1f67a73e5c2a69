/*
 * Wraps one boxed Float in a single-element DoubleStream, so a float value can be flat-mapped into
 * a DoubleStream through the shared INSTANCE.
 */
package com.alvovan.lib.player;

import java8.util.function.Function;
import java8.util.stream.DoubleStreams;

public final class FloatToDoubleStreamFunction implements Function {

	public static final FloatToDoubleStreamFunction INSTANCE = new FloatToDoubleStreamFunction();

	private FloatToDoubleStreamFunction() {
	}

	@Override
	public final Object apply(Object val) {
		return DoubleStreams.of((double)((Float)val).floatValue());
	}
}
