/*
 * Exposes a ShapeStateArea's position as X and Y values so ShapeAreaContainerAccessor can tween
 * it.
 */
package com.alvovan.lib.newdrawing.tween;

import com.alvovan.lib.newdrawing.shapes.ShapeStateArea;

public class ShapeAreaContainer {
	private ShapeStateArea shapeStateArea;
	
	public ShapeAreaContainer(ShapeStateArea shapeStateArea)
	{
		this.shapeStateArea = shapeStateArea;
	}
	
	public float getX() {
		return shapeStateArea.getXPosition();
	}

	public float getY() {
		return shapeStateArea.getYPosition();
	}

	public void setXY(float x, float y) {
		shapeStateArea.setXYPosition(x, y);
	}
}
