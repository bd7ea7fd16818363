/*
 * Draws a horizontal wind-speed legend: a rounded bar filled with a left-to-right gradient built
 * from IconFactory.WIND_COLOURS, labelled "0 knots" at the left and "70 knots" at the right. A
 * static block converts the colour table once; onDraw sizes the text and gradient to the current
 * canvas on each draw.
 */
package com.evmelio.raceviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class WindIndicator extends View
{
	/**
	 * Paints are static and shared by every instance, and onDraw resets their text size and shader
	 * each time.
	 */
	static final Paint gradientPaint;

	static final Paint leftLabelPaint;
	static final Paint rightLabelPaint;

	RectF size = new RectF();

	float midy = 0;
	float textSize = 12;

	static final int[] COLOURS;
	static final float[] STEPS;

	static {

		gradientPaint = new Paint();
		gradientPaint.setDither(true);
		gradientPaint.setAntiAlias(true);
		gradientPaint.setStyle(Paint.Style.FILL);

		leftLabelPaint = new Paint();
		leftLabelPaint.setAntiAlias(true);
		leftLabelPaint.setColor(Color.BLACK);
		leftLabelPaint.setDither(true);
		leftLabelPaint.setFilterBitmap(true);
		leftLabelPaint.setTextSize(20);
		leftLabelPaint.setTextAlign(Paint.Align.LEFT);

		rightLabelPaint = new Paint();
		rightLabelPaint.setAntiAlias(true);
		rightLabelPaint.setColor(Color.BLACK);
		rightLabelPaint.setDither(true);
		rightLabelPaint.setFilterBitmap(true);
		rightLabelPaint.setTextSize(20);
		rightLabelPaint.setTextAlign(Paint.Align.RIGHT);

		// WIND_COLOURS is read as groups of four floats, red, green, blue and alpha in 0..1; each
		// group gives one colour and one gradient stop.
		COLOURS = new int[IconFactory.WIND_COLOURS.length / 4];
		STEPS = new float[IconFactory.WIND_COLOURS.length / 4];


		int k = 0;
		for(int i = 0; i < IconFactory.WIND_COLOURS.length; i+=4, k++) {
			// Scaling truncates, e.g. 1.0 gives 255 and 0.5 gives 127.
			int r = (int)(IconFactory.WIND_COLOURS[i] * 255);
			int g = (int)(IconFactory.WIND_COLOURS[i+1] * 255);
			int b = (int)(IconFactory.WIND_COLOURS[i+2] * 255);
			int a = (int)(IconFactory.WIND_COLOURS[i+3] * 255);

			WindIndicator.COLOURS[k] = Color.argb(a,r,g,b);
			// Stops are evenly spaced from 0; with 5 groups they are 0, 0.2, 0.4, 0.6 and 0.8, and
			// the last colour fills the rest.
			WindIndicator.STEPS[k] = (float)i / IconFactory.WIND_COLOURS.length;
		}
	}

	public WindIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// 12 dp converted to pixels for the current display.
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, AtlasApplication.getDisplayMetrics());
		leftLabelPaint.setTextSize(textSize);
		rightLabelPaint.setTextSize(textSize);

		gradientPaint.setShader(
				new LinearGradient(
					0, 0, canvas.getWidth(), 0,
					COLOURS, STEPS, Shader.TileMode.CLAMP));

		size = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
		// Baseline at half the height plus a third of the text size, e.g. height 40 and text 36
		// give 32, which roughly centres the text.
		midy = (float)((canvas.getHeight() / 2.0) + (textSize / 3));

		canvas.drawRoundRect(size, 10.0f, 10.0f, gradientPaint);

		// Labels sit 32 pixels in from each edge; the right one is right-aligned so it ends at
		// that point.
		canvas.drawText("0 knots", 32, midy, leftLabelPaint);

		canvas.drawText("70 knots", canvas.getWidth() - 32, midy, rightLabelPaint);
	}
}
