/*
 * Shows an image scaled to fit the view, which the user can drag with one finger and pinch-zoom
 * with two. The shown transform is kept in currentMatrix. Each gesture copies it into savedMatrix
 * when it starts, and every move rebuilds currentMatrix from savedMatrix plus the total offset or
 * scale since then, so steps don't compound. Fitting needs the view's size, so it is not done
 * before the first focus callback. After that, setImageBitmap fits at once, and regaining focus
 * fits again.
 */
package com.elvarex.corpusenglish;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class MyImageView extends AppCompatImageView {
	private String logTag = "ORIORI";

	Matrix currentMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	/**
	 * 0 means no gesture, 1 means dragging and 2 means zooming.
	 */
	int mode = 0;
	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	/**
	 * Finger spacing when the zoom started, used as the divisor for the scale.
	 */
	float oldDist = 1.0F;
	/**
	 * Becomes true on the first focus callback, even a loss of focus, and never becomes false
	 * again.
	 */
	private boolean hasWindowFocus = false;
	Bitmap bitmap = null;

	public MyImageView(Context context) {
		super(context);

		setScaleType(ScaleType.MATRIX);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setScaleType(ScaleType.MATRIX);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setScaleType(ScaleType.MATRIX);
	}

	private void calcMidPoint(PointF point, MotionEvent event) {
		// Example: fingers at (100,200) and (300,400) give a midpoint of (200,300).
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2.0F, y / 2.0F);
	}

	private void logEvent(MotionEvent event) {
		String[] names = { "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
				"POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };
		StringBuilder sb = new StringBuilder();
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		sb.append("event ACTION_").append(names[actionCode]);
		if ((actionCode == MotionEvent.ACTION_POINTER_DOWN) || (actionCode == MotionEvent.ACTION_POINTER_UP)) {
			// For pointer down and up, the bits above the action code hold the pointer index.
			sb.append("(pid ").append(action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			sb.append(")");
		}
		sb.append("[");
		for (int i = 0; i < event.getPointerCount(); i++) {
			sb.append("#").append(i);
			sb.append("(pid ").append(event.getPointerId(i));
			sb.append(")=").append((int) event.getX(i));
			sb.append(",").append((int) event.getY(i));
			if (i + 1 < event.getPointerCount()) {
				sb.append(";");
			}
		}
		sb.append("]");
		Log.d(logTag, sb.toString());
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Example: fingers at (0,0) and (30,40) are 50 apart.
		return (float) Math.sqrt(x * x + y * y);
	}

	private void fitImage() {
		int imageWidth = getDrawable().getIntrinsicWidth();
		int imageHeight = getDrawable().getIntrinsicHeight();

		int viewWidth = getWidth();
		int viewHeight = getHeight();

		Log.d(logTag, "MyImageView::initNewImage "
				+ String.format("%d, %d", viewWidth, viewHeight));

		Matrix m = getImageMatrix();

		RectF src = new RectF(0.0F, 0.0F, imageWidth, imageHeight);
		RectF dest = new RectF(0.0F, 0.0F, viewWidth, viewHeight);
		// CENTER scales uniformly to fit inside the view and centers the image. A 200x100 image in
		// a 400x400 view is scaled by 2 to 400x200 and moved down by 100.
		m.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);
		setImageMatrix(m);
		// The next gesture starts from the fitted transform.
		currentMatrix.set(m);
	}

	public void showBitmap() {
		Log.d(logTag, "MyImageView::show()");

		// The Handler uses the calling thread's looper, and the bitmap field is applied 100 ms
		// later.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				Log.d(logTag, "MyImageView::show::handler");

				setImageBitmap(bitmap);
			}
		}
				.sendEmptyMessageDelayed(0, 100L);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		logEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The drag offset is measured from this first touch point against the saved transform.
			savedMatrix.set(currentMatrix);
			startPoint.set(event.getX(), event.getY());
			Log.d(logTag, "mode=DRAG");
			mode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			Log.d(logTag, "oldDist=" + oldDist);
			// Fingers 10 pixels apart or less don't start a zoom, which keeps the divisor from
			// being tiny.
			if (oldDist > 10.0F) {
				savedMatrix.set(currentMatrix);
				calcMidPoint(midPoint, event);
				mode = 2;
				Log.d(logTag, "mode=ZOOM");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture, and later moves do nothing until a new first
			// touch.
			mode = 0;
			Log.d(logTag, "mode=NONE");
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				currentMatrix.set(savedMatrix);
				currentMatrix.postTranslate(event.getX() - startPoint.x,
						event.getY() - startPoint.y);
			} else if (mode == 2) {
				float newDist = spacing(event);
				Log.d(logTag, "newDist=" + newDist);
				if (newDist > 10.0F) {
					currentMatrix.set(savedMatrix);
					// Example: oldDist 100 and newDist 150 give a scale of 1.5 around the
					// midpoint.
					float scale = newDist / oldDist;
					currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}
			break;
		default:
			break;
		}
		setImageMatrix(currentMatrix);

		// Returning true consumes every event, so the view receives the rest of each gesture.
		return true;
	}

    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(logTag, "MyImageView::OnWindowFocusChanged");
		hasWindowFocus = true;

		if (hasFocus && getDrawable() != null) {
			fitImage();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void setImageBitmap(Bitmap b) {
		bitmap = b;

		super.setImageBitmap(b);
		// Before the first focus callback the view may have no size yet, so fitting is left to
		// onWindowFocusChanged.
		if (hasWindowFocus) {
			fitImage();
		}
		System.gc();
	}
}
