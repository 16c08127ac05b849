package com.bratelix.android.eyebuddy.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;

/**
 * Circular control: a stroked progress arc drawn behind three icons that share one centred spot;
 * setKnobMode picks which of them shows.
 */
public class EyeBuddyKnob extends ViewGroup {
	public static final int KNOB_MODE_STOPPED = 0;
	public static final int KNOB_MODE_ERROR = 1;
	public static final int KNOB_MODE_SCANNING = 2;
	public static final int KNOB_MODE_AWAITING = 3;

	// Objects to animate the progress bar and the camera icon
	private ObjectAnimator knobAnimator;
	private AlphaAnimation photoAnimator;

	// Static values for viewgroup distances
	private static final int outerPadding = 4;
	private static final int innerPadding = 0;

	// We always have 4 views inside this view group, and one is the blue bar
	private EyeBuddyBar bar; // this view will be custom drawn
	private ImageView photoIcon; // this view contains the photo image
	private ImageView stateIcon;
	private ImageView stopIcon;

	// Amount of total text height (for setting y offset of all children
	private int totalTextHeight;

	// Size of the square containing the bar
	private int barSquareSize;

	public EyeBuddyKnob(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createStuff(context, attrs, defStyle);
	}

	public EyeBuddyKnob(Context context, AttributeSet attrs) {
		super(context, attrs);
		createStuff(context, attrs, 0);
	}

	public EyeBuddyKnob(Context context) {
		super(context);
		createStuff(context, null, 0);
	}

	private void createStuff(Context context, AttributeSet attrs, int defStyle) {
		// Create the object animators
		knobAnimator = ObjectAnimator.ofFloat(this, "Progress", 0f, 1f);
		// A null interpolator gives linear timing, so the arc shrinks at a steady rate over the
		// scan interval.
		knobAnimator.setInterpolator(null);
		photoAnimator = new AlphaAnimation(1.0f, 0.0f);
		photoAnimator.setDuration(300);
		// Infinite repeats in REVERSE mode make the camera icon fade out and back in every 300 ms
		// until its animation is cleared.
		photoAnimator.setRepeatCount(Animation.INFINITE);
		photoAnimator.setRepeatMode(Animation.REVERSE);

		// Create clock views
		bar = new EyeBuddyBar(context, attrs, defStyle);
		// Only the awaiting mode makes the bar visible, and only when the scan interval is
		// positive.
		bar.setVisibility(View.INVISIBLE);
		addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		photoIcon = new ImageView(context);
		photoIcon.setVisibility(View.INVISIBLE);
		photoIcon.setImageResource(R.drawable.ic_menu_camera);
		addView(photoIcon, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		// The stop icon is the only child left visible after construction, so a new knob looks
		// stopped.
		stopIcon = new ImageView(context);
		stopIcon.setImageResource(R.drawable.ic_menu_block);
		addView(stopIcon, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		stateIcon = new ImageView(context);
		stateIcon.setVisibility(View.INVISIBLE);
		addView(stateIcon, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
	}

	private void cancelAnimation() {
		if (knobAnimator.isRunning()) {
			knobAnimator.cancel();
		}
		photoIcon.setAnimation(null);
	}

	/**
	 * Called only through the ObjectAnimator by reflection, hence the unused warning suppression.
	 */
	@SuppressWarnings("unused")
	public void setProgress(float value) {
		// Invert the animation arc radians
		bar.sweepAngle = 360.0f * (1.0f - value);
		// We just need to redraw the custom view
		bar.invalidate();
	}

	/**
	 * -1 hides the state icon; any other value is a drawable id that replaces the stop and camera
	 * icons but leaves the bar as it is.
	 */
	public void manageStateIcon(int resId) {
		if (resId == -1) {
			stateIcon.setVisibility(INVISIBLE);
		} else {
			stopIcon.setVisibility(INVISIBLE);
			photoIcon.setAnimation(null);
			photoIcon.setVisibility(INVISIBLE);
			stateIcon.setImageResource(resId);
			stateIcon.setVisibility(VISIBLE);
		}
	}

	/**
	 * end() jumps the animator to its final value, so the arc finishes at a sweep of 0 rather than
	 * freezing where it was.
	 */
	public void endWaiting() {
		if (knobAnimator.isRunning()) {
			knobAnimator.end();
		}
	}

	public void setKnobMode(int mode, long totalScanInterval,
			long currentScanDuration) {
		switch (mode) {
		case KNOB_MODE_STOPPED:
			cancelAnimation();
			photoIcon.setVisibility(View.INVISIBLE);
			bar.setVisibility(View.INVISIBLE);
			stopIcon.setVisibility(View.VISIBLE);
			stateIcon.setVisibility(INVISIBLE);
			break;
		case KNOB_MODE_SCANNING:
			cancelAnimation();
			bar.setVisibility(View.INVISIBLE);
			stopIcon.setVisibility(View.INVISIBLE);
			stateIcon.setVisibility(INVISIBLE);
			photoIcon.setVisibility(View.VISIBLE);
			photoIcon.setAnimation(photoAnimator);
			break;
		case KNOB_MODE_AWAITING:
			cancelAnimation();
			stopIcon.setVisibility(View.INVISIBLE);
			photoIcon.setVisibility(View.INVISIBLE);
			// A zero or negative interval leaves every view hidden except a state icon shown
			// earlier, which this case does not touch.
			if (totalScanInterval > 0) {
				bar.setVisibility(View.VISIBLE);
				knobAnimator.setDuration(totalScanInterval);
				knobAnimator.start();
				// Resuming mid-wait: seeking after start() puts the arc at the elapsed share of
				// the interval, e.g. 30000 of 60000 ms leaves a half circle.
				if (currentScanDuration > 0) {
					knobAnimator.setCurrentPlayTime(currentScanDuration);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Store the totalTextHeight and the max text width
		int maxTextWidth = 0;
		int barSquareSize;

		// get the exact dimensions from the view group's parent
		int innerChildWidthSpecMode = MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.UNSPECIFIED);
		int innerChildHeightSpecMode = MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(heightMeasureSpec),
				MeasureSpec.UNSPECIFIED);

		// This is the text height only
		totalTextHeight = 0;

		// Measure all the child views with that specification
		final int numChilds = getChildCount();
		for (int i = 0; i < numChilds; i++) {
			final View child = getChildAt(i);
			child.measure(innerChildWidthSpecMode, innerChildHeightSpecMode);
			maxTextWidth = Math.max(maxTextWidth, child.getMeasuredWidth());
			int childHeight = child.getMeasuredHeight();
			// The bar reports a 1x1 size, so it is left out of the height used to centre the
			// icons.
			if (child != bar) {
				if (childHeight > totalTextHeight) {
					totalTextHeight = childHeight;
				}
			}
		}

		// Now we know what the total height children with the specific
		// measurements we gave them
		// Will be. let's calculate the inner square size, so that it's big
		// enough to host all the internal
		// height, with some usable space
		int internalSquareSize = Math.max(maxTextWidth, totalTextHeight)
				+ innerPadding;
		final float sqrt = FloatMath.sqrt(2.0f);
		// The circle circumscribing a square of side s has radius s*sqrt(2)/2, so the icons fit
		// inside the ring; e.g. s = 48 gives r ≈ 33.9.
		float barRadius = ((float) internalSquareSize * sqrt) / 2.0f;
		// take the smallest value that set the square to an even width
		barSquareSize = (int) (barRadius * 2);
		// Rounds the size up to even so the centre lands on a whole pixel; e.g. 67 becomes 68.
		if ((barSquareSize % 2) != 0) {
			barSquareSize++;
		}
		this.barSquareSize = barSquareSize;

		// Now think at what the knob circumference will be.
		int knobSize = barSquareSize + outerPadding * 2;
		setMeasuredDimension(knobSize, knobSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Every icon shares this top edge, set by the tallest icon, so icons of different heights
		// stay top-aligned rather than individually centred.
		int y = (getMeasuredHeight() / 2) - (totalTextHeight / 2);
		final int numChilds = getChildCount();
		for (int i = 0; i < numChilds; i++) {
			final View child = getChildAt(i);
			if (child == bar) {
				// the bar view occupies whole knob
				child.layout(outerPadding, outerPadding, getMeasuredWidth()
						- outerPadding, getMeasuredHeight() - outerPadding);
				// arcRect is in the bar's own coordinates, which already start at outerPadding, so
				// the arc is inset a further outerPadding inside the bar's bounds.
				bar.arcRect.left = outerPadding;
				bar.arcRect.top = outerPadding;
				bar.arcRect.right = barSquareSize - outerPadding;
				bar.arcRect.bottom = barSquareSize - outerPadding;
			} else {
				// the other views are all centered on the same position
				int x = (getMeasuredWidth() / 2) - (child.getMeasuredWidth())
						/ 2;
				child.layout(x, y, x + child.getMeasuredWidth(), y
						+ child.getMeasuredHeight());
			}
		}
	}

	private static class EyeBuddyBar extends View {
		private static final float arcWidth = 4.0f;
		private RectF arcRect;
		private Paint arcPaint;
		private int blueColor;
		/**
		 * 270 degrees is twelve o'clock in Canvas angles, so the arc starts at the top.
		 */
		private float startAngle = 270.0f;
		private float sweepAngle = 360.0f;

		public EyeBuddyBar(Context context) {
			super(context);
			createStuff(context, null, 0);
		}

		public EyeBuddyBar(Context context, AttributeSet attrs) {
			super(context, attrs);
			createStuff(context, attrs, 0);
		}

		public EyeBuddyBar(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			createStuff(context, attrs, defStyle);
		}

		private void createStuff(Context context, AttributeSet attrs,
				int defStyle) {
			// The holo blue
			blueColor = Color.rgb(0x33, 0xb5, 0xe5);

			// The rectangle the arc will be contained into
			arcRect = new RectF();

			// The arc width... is better to store it in a variable here
			arcPaint = new Paint();
			arcPaint.setStyle(Paint.Style.STROKE);
			arcPaint.setStrokeWidth(arcWidth);
			arcPaint.setAntiAlias(true);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Set ourself with a fixed diameter of 1 px
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// Its real bounds come only from the parent's layout call, so the measured size is a
			// placeholder.
			setMeasuredDimension(1, 1);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			arcPaint.setColor(blueColor);
			canvas.drawArc(arcRect, startAngle, sweepAngle, false, arcPaint);
		}
	}
}
