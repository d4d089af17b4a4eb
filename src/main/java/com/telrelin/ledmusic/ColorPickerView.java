/*
 * Draws a hue-and-saturation colour wheel and turns touches on it into RGB colours for a listener.
 * onSizeChanged builds both shaders from the view size, and onDraw paints them as two stacked
 * circles. onTouchEvent works out the colour under the finger from its angle and distance to the
 * centre.
 */
package com.telrelin.ledmusic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: the hue runs round the circle from red at three o'clock, and the saturation grows
 * from white at the centre to the full colour at the rim. A touch or drag picks the colour under
 * the finger.
 */
public class ColorPickerView extends View {
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private static final int[] HUES = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
			Color.BLUE, Color.MAGENTA, Color.RED };
	private final Paint mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnColorChangedListener mListener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The radius is kept at 1 or more because a RadialGradient needs a positive radius, which
		// a zero-sized view would not give.
		float radius = Math.max(1, Math.min(w, h) / 2f);
		this.mHuePaint.setShader(new SweepGradient(w / 2f, h / 2f, HUES, null));
		this.mWhitePaint.setShader(new RadialGradient(w / 2f, h / 2f, radius, Color.WHITE,
				0x00FFFFFF, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, this.mHuePaint);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, this.mWhitePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			float radius = Math.max(1, Math.min(getWidth(), getHeight()) / 2f);
			// atan2 gives -180 to 180 degrees and grows clockwise because screen y points down,
			// which matches the sweep gradient; adding 360 and taking the remainder maps the
			// result to 0 to 360, so a touch straight above the centre gives -90 and hue 270.
			float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
			// Touches beyond the rim, such as in the corners, are capped at full saturation.
			float saturation = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
			// The alpha byte is masked off, so the listener receives a plain 0xRRGGBB value.
			int color = Color.HSVToColor(new float[] { hue, saturation, 1f }) & 0xFFFFFF;
			if (this.mListener != null)
				this.mListener.onColorChanged(color);
			// Consuming ACTION_DOWN is what keeps the ACTION_MOVE events of a drag coming to this
			// view.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
