package com.daltevo.xcontrols;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about a vertical axis through the pivot, as one face of a cube whose centre lies
 * half the view's width behind it. At 90 degrees the view is the cube's right face, at -90 its
 * left face.
 */
public class CubeRotationAnimation extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final int pivotXType;
	private final float pivotXValue;
	private final int pivotYType;
	private final float pivotYValue;
	private float pivotX;
	private float pivotY;
	private float depth;
	private final float[] values = new float[9];

	/** Viewer distance in pixels, as android.graphics.Camera uses (8 inches at 72 dpi). */
	private static final float VIEWER_DISTANCE = 576f;

	public CubeRotationAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue,
			int pivotYType, float pivotYValue) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.pivotXType = pivotXType;
		this.pivotXValue = pivotXValue;
		this.pivotYType = pivotYType;
		this.pivotYValue = pivotYValue;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		pivotX = resolveSize(pivotXType, pivotXValue, width, parentWidth);
		pivotY = resolveSize(pivotYType, pivotYValue, height, parentHeight);
		depth = width / 2f;
	}

	/**
	 * Rotates the face about the cube centre (depth behind the pivot), so that positive angles
	 * move it to the right, then projects it in perspective onto the screen.
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		double radians = Math.toRadians(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
		float c = (float) Math.cos(radians);
		float s = (float) Math.sin(radians);
		values[Matrix.MSCALE_X] = c;
		values[Matrix.MSKEW_X] = 0;
		values[Matrix.MTRANS_X] = depth * s;
		values[Matrix.MSKEW_Y] = 0;
		values[Matrix.MSCALE_Y] = 1;
		values[Matrix.MTRANS_Y] = 0;
		values[Matrix.MPERSP_0] = s / VIEWER_DISTANCE;
		values[Matrix.MPERSP_1] = 0;
		values[Matrix.MPERSP_2] = 1 + depth * (1 - c) / VIEWER_DISTANCE;
		Matrix matrix = t.getMatrix();
		matrix.setValues(values);
		matrix.preTranslate(-pivotX, -pivotY);
		matrix.postTranslate(pivotX, pivotY);
		// A face turned away from the viewer is hidden, as a cube's far side is: so is the outgoing
		// view at +-90 degrees, which the switcher's fillAfter keeps drawing after the turn.
		t.setAlpha(c * (VIEWER_DISTANCE + depth) > depth ? 1 : 0);
	}
}
