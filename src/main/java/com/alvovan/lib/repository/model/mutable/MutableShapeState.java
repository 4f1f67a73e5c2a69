/*
 * Touch and display state for a MutableShape, holding the shape's current translation and its
 * hit-test regions and writing changes back to it. endTouch copies the dragged translation into
 * the shape through setTranslate, and setPoints and setTooltipText pass straight through to the
 * shape.
 */
package com.alvovan.lib.repository.model.mutable;

import android.graphics.Path;
import android.graphics.Region;
import android.util.Pair;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.graphics.GraphicsHelper;

import java.util.List;

public class MutableShapeState extends ShapeState implements Cloneable {

	/**
	 * Region of the outline at scale 1, kept next to the scaled mRegion.
	 */
	protected Region mOriginalRegion;

	@Override
	public MutableShapeState clone() throws CloneNotSupportedException {
		return (MutableShapeState) super.clone();
	}

	/**
	 * mCurrentTransform starts as the two-entry {x, y} of the shape's own translation.
	 */
	public MutableShapeState(Shape shape) {
		super(shape);
		Pair<Float, Float> translate = shape.getTranslate();
		mCurrentTransform = new float[] { translate.first, translate.second };
	}

	public void setPoints(List<Point> resultPoints) {
		getShape().setPoints(resultPoints);
	}

	/**
	 * Sets both bounding-box points to type -1, recomputes them from the points at this scale,
	 * then builds mOriginalRegion from the path at scale 1 and mRegion at the given scale. Both
	 * regions are clipped to the square from 0 to 10000, so any part outside it is dropped.
	 */
	public void generateRegionsWithScale(float scale) {

		getTopLeftPoint().setType(-1);
		getBottomRightPoint().setType(-1);

		GraphicsHelper.calculatePointsFrom(getPoints(), getTopLeftPoint(),
				getBottomRightPoint(), scale);
		Path path = GraphicsHelper.generatePathFrom(getPoints(), 0, 0, 1);
		mOriginalRegion = new Region();
		mOriginalRegion.setPath(path, new Region(0, 0, 10000, 10000));

		path = GraphicsHelper.generatePathFrom(getPoints(), 0, 0, scale);
		mRegion = new Region();
		mRegion.setPath(path, new Region(0, 0, 10000, 10000));
	}

	/**
	 * Equality goes through the shapes, which compare their folder paths.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MutableShapeState)) {
			return false;
		}
		MutableShapeState other = (MutableShapeState) o;
		return other.getShape().equals(getShape());
	}

	/**
	 * Returns false with no transform; otherwise it pushes the translation into the shape, which
	 * flags the shape as changed.
	 */
	@Override
	public boolean endTouch() {
		if (this.mCurrentTransform == null) {
			return false;
		}

		getShape().setTranslate(this.mCurrentTransform[0],
				this.mCurrentTransform[1]);
		return true;
	}

	/**
	 * The cast expects this state to have been built from a MutableShape, or it throws
	 * ClassCastException.
	 */
	@Override
	public MutableShape getShape() {
		return (MutableShape) super.getShape();
	}

	public boolean hasAudio() {
		return getShape().hasAudio();
	}

	public void setTooltipText(String tooltipText) {
		getShape().setTooltipText(tooltipText);
	}

}
