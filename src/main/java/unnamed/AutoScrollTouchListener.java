/*
 * Scrolls a ListView on its own while a touch stays in the band near its top or bottom edge,
 * faster the deeper the touch is into the band. onTouch turns each down or move position into a
 * target velocity per axis. When the list can move that way, it starts ScrollRunnable, either
 * after a delay or at once, and the runnable re-posts itself every animation frame, scrolling by a
 * distance taken from ScrollState's curve. Up and cancel call updateAnimation, which records a
 * stop so the curve ramps back down. The flags scrolling, animationPending, sendCancel and
 * needsReset are shared by the listener and the runnable.
 */
package unnamed;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ListView;

public abstract class AutoScrollTouchListener implements View.OnTouchListener {
	public static class ScrollState {
		public int duration;
		public float velocityX;
		public float velocityY;
		public long startTime = Long.MIN_VALUE;
		public int rampUpDuration;
		public long stopTime = -1L;
		public float stopMultiplier;
		public int effectDuration;
		public long lastTime = 0L;
		public int scrollX = 0;
		public int scrollY = 0;

		/**
		 * While running, the result rises from 0 to 0.5 over rampUpDuration. After a stop it goes
		 * from 1 - stopMultiplier to 1 over effectDuration. The frame coefficient 4t(1 - t) is
		 * symmetric around 0.5, so the jump keeps the speed steady: stopping at 0.3 gives 0.7, and
		 * both yield 0.84.
		 */
		public final float computeInterpolation(long currentTime) {
			if (currentTime < startTime) {
				return 0.0f;
			}
			if (stopTime < 0L || currentTime < stopTime) {
				// Ramping up towards half of the full value
				return clamp((float)(currentTime - startTime) / rampUpDuration, 0.0f, 1.0f) * 0.5f;
			}
			// Ramping down from the value reached when stopping
			return clamp((float)(currentTime - stopTime) / effectDuration, 0.0f, 1.0f) * stopMultiplier + (1.0f - stopMultiplier);
		}
	}

	/**
	 * The ramp-down lasts as long as the ramp-up ran, capped at duration; a release 200 ms after
	 * start with duration 500 gives effectDuration 200. stopMultiplier becomes the curve value
	 * reached at that moment.
	 */
	public final void updateAnimation() {
		// No run has begun yet, since the runnable may still be waiting for its delayed post, so
		// clearing scrolling makes it return on its first check.
		if (animationPending) {
			scrolling = false;
			return;
		}
		ScrollState scroller = this.scroller;
		long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
		int elapsed = (int)(currentAnimationTimeMillis - scroller.startTime);
		int duration = scroller.duration;
		int effectDuration = 0;
		if (elapsed > duration) {
			effectDuration = duration;
		} else if (elapsed >= 0) {
			effectDuration = elapsed;
		}
		scroller.effectDuration = effectDuration;
		scroller.stopMultiplier = scroller.computeInterpolation(currentAnimationTimeMillis);
		scroller.stopTime = currentAnimationTimeMillis;
	}

	public class ScrollRunnable implements Runnable {
		@Override
		public void run() {
			if (!scrolling) {
				return;
			}
			// The run's clock starts at the first frame, not at the touch, so a delayed start
			// still gets its full ramp-up.
			if (animationPending) {
				animationPending = false;
				ScrollState scroller = AutoScrollTouchListener.this.scroller;
				long currentTimeMillis = AnimationUtils.currentAnimationTimeMillis();
				scroller.startTime = currentTimeMillis;
				scroller.stopTime = -1L;
				scroller.lastTime = currentTimeMillis;
				scroller.stopMultiplier = 0.5f;
				scroller.scrollX = 0;
				scroller.scrollY = 0;
			}
			ScrollState scroller = AutoScrollTouchListener.this.scroller;
			boolean finished;
			if (scroller.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.effectDuration) {
				finished = true;
			} else {
				finished = false;
			}
			if (finished) {
				scrolling = false;
				return;
			}
			if (!canScrollFurther()) {
				scrolling = false;
				return;
			}
			// Done once per gesture: the view gets a synthesized ACTION_CANCEL so its own handling
			// of the touch ends before the list moves, and the event goes back to the pool
			// afterwards.
			if (sendCancel) {
				sendCancel = false;
				long uptimeMillis = SystemClock.uptimeMillis();
				MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
				view.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}

			if (scroller.lastTime == 0L) {
				throw new RuntimeException("Cannot compute scroll delta before calling start()");
			}
			long currentTimeMillis = AnimationUtils.currentAnimationTimeMillis();
			float t = scroller.computeInterpolation(currentTimeMillis);
			long elapsedSinceLastFrame = currentTimeMillis - scroller.lastTime;
			scroller.lastTime = currentTimeMillis;
			// Distance is elapsed millis times 4t(1 - t), which is 0 at t 0 and t 1 and peaks at t
			// 0.5; 16 ms at t 0.25 gives 12, so 1.0 px/ms scrolls 12 pixels.
			float distanceCoef = elapsedSinceLastFrame * (t * 4.0f + -4.0f * t * t);
			// Deltas are truncated toward zero. Only scrollY reaches the list, through a cast that
			// requires this object to be a ListAutoScrollTouchListener.
			scroller.scrollX = (int)(scroller.velocityX * distanceCoef);
			scroller.scrollY = (int)(distanceCoef * scroller.velocityY);
			((ListAutoScrollTouchListener)AutoScrollTouchListener.this).list.scrollListBy(scroller.scrollY);

			ViewCompat.postOnAnimation(view, this);
			return;
		}
	}

	public final ScrollState scroller = new ScrollState();
	
	public final View view;
	
	public int edgeType;
	
	public int delayMillis;
	
	public AutoScrollTouchListener(View view) {
		this.view = view;

		// Field initializers run before this body, so the arrays below already exist. Speeds are
		// in pixels per millisecond: at density 2, max is 3150 / 1000 = 3.15 and min is 0.63.
		float density = Resources.getSystem().getDisplayMetrics().density;
		float[] maxVelocity = this.maxVelocity;
		maxVelocity[0] = (int)(1575.0f * density + 0.5f) / 1000.0f;
		maxVelocity[1] = maxVelocity[0];
		float[] minVelocity = this.minVelocity;
		minVelocity[0] = (int)(density * 315.0f + 0.5f) / 1000.0f;
		minVelocity[1] = minVelocity[0];
		this.edgeType = 1;
		float[] edgeMax = this.edgeMax;
		edgeMax[1] = Float.MAX_VALUE;
		edgeMax[0] = edgeMax[1];
		float[] edgeRatio = this.edgeRatio;
		edgeRatio[1] = 0.2f;
		edgeRatio[0] = edgeRatio[1];
		float[] velocityScale = this.velocityScale;
		velocityScale[1] = 0.001f;
		velocityScale[0] = velocityScale[1];
		this.delayMillis = tapTimeout;
		this.scroller.rampUpDuration = 500;
		this.scroller.duration = 500;
	}

	public boolean scrolling;
	public boolean sendCancel;
	public boolean needsReset;
	public float[] edgeRatio = {
		0.0f,
		0.0f
	};
	public float[] edgeMax = {
		Float.MAX_VALUE,
		Float.MAX_VALUE
	};
	public float[] velocityScale = {
		0.0f,
		0.0f
	};
	public float[] minVelocity = {
		0.0f,
		0.0f
	};
	public float[] maxVelocity = {
		Float.MAX_VALUE,
		Float.MAX_VALUE
	};
	public boolean enabled;
	public final Interpolator interpolator = new AccelerateInterpolator();
	public Runnable scrollRunnable;
	public boolean animationPending;

	public static final int tapTimeout = ViewConfiguration.getTapTimeout();

	public static float clamp(float value, float min, float max) {
		if (value > max)
			return max;
		if (value < min)
			return min;
		return value;
	}

	/**
	 * Gives how deep a position is in the low-end band: with edge 200, position 50 gives 0.75. A
	 * zero band always gives 0. For type 2, position -100 gives 0.5, and this can exceed 1 further
	 * out.
	 */
	public final float computeEdgeFactor(float mousePos, float edge) {
		if (edge == 0.0f) {
			return 0.0f;
		}
		if (edgeType == 0 || edgeType == 1) {
			if (mousePos < edge) {
				if (mousePos >= 0.0f) {
					return 1.0f - mousePos / edge;
				}
				if (scrolling && edgeType == 1) {
					return 1.0f;
				}
			}
		} else if (edgeType == 2 && mousePos < 0.0f) {
			return mousePos / -edge;
		}
		return 0.0f;
	}

	/**
	 * flag sizes the edge bands and targetSize scales the speed, and the far band is tested by
	 * flipping the position. Height 1000, band 200, y 50: before 0.75, after 0, ds -0.5625 after
	 * squaring, then the speed is clamped up to -0.63 at density 2.
	 */
	public final float computeTargetVelocity(int dimension, float mousePos, float flag, float targetSize) {
		float targetVel = 0.0f;
		float edge = clamp(edgeRatio[dimension] * flag, 0.0f, edgeMax[dimension]);
		float before = computeEdgeFactor(mousePos, edge);
		float after = computeEdgeFactor(flag - mousePos, edge);
		float ds = after - before;
		if (ds < 0.0f) {
			ds = -interpolator.getInterpolation(-ds);
			ds = clamp(ds, -1.0f, 1.0f);
		} else if (ds > 0.0f) {
			ds = interpolator.getInterpolation(ds);
			ds = clamp(ds, -1.0f, 1.0f);
		} else {
			ds = 0.0f;
		}
		if (ds == 0.0f) {
			return 0.0f;
		}
		float scale = velocityScale[dimension];
		float minV = minVelocity[dimension];
		float maxV = maxVelocity[dimension];
		float scaledV = scale * targetSize;
		if (ds > 0.0f) {
			targetVel = clamp(ds * scaledV, minV, maxV);
		} else {
			targetVel = -clamp(-ds * scaledV, minV, maxV);
		}
		return targetVel;
	}

	public boolean canScrollFurther() {
		float velocityY = scroller.velocityY;
		// This is the sign as -1, 0 or 1; a zero velocity gives 0/0, which is NaN and casts to 0.
		// Only the vertical direction decides the result.
		int directionY = (int)(velocityY / Math.abs(velocityY));
		float velocityX = scroller.velocityX;
		int directionX = (int)(velocityX / Math.abs(velocityX));
		if (directionY != 0) {
			ListView list = ((ListAutoScrollTouchListener)this).list;
			int count = list.getCount();
			boolean canScroll;
			if (count != 0) {
				int childCount = list.getChildCount();
				int firstVisiblePosition = list.getFirstVisiblePosition();
				if (directionY > 0) {
					canScroll = firstVisiblePosition + childCount < count
							|| list.getChildAt(childCount - 1).getBottom() > list.getHeight();
				} else {
					canScroll = directionY < 0 && (firstVisiblePosition > 0 || list.getChildAt(0).getTop() < 0);
				}
			} else {
				canScroll = false;
			}
			if (canScroll) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean r = false;
		if (!enabled) {
			return r;
		}
		switch (event.getActionMasked()) {
			default:
				break;
			// ACTION_DOWN starts a new gesture and then falls through into the move handling, so
			// the press itself can start a run.
			case 0: {
				sendCancel = true;
				needsReset = false;
			}
			case 2: {
				float targetVelX = computeTargetVelocity(0, event.getX(), (float)view.getWidth(), (float)this.view.getWidth());
				float targetVelY = computeTargetVelocity(1, event.getY(), (float)view.getHeight(), (float)this.view.getHeight());
				this.scroller.velocityX = targetVelX;
				this.scroller.velocityY = targetVelY;
				if (!scrolling && canScrollFurther()) {
					if (scrollRunnable == null) {
						scrollRunnable = new ScrollRunnable();
					}
					scrolling = true;
					animationPending = true;
					// Only a gesture's first start waits for delayMillis; a later one in the same
					// gesture, after a run ended with the finger still down, begins at once.
					if (!needsReset && delayMillis > 0) {
						ViewCompat.postOnAnimationDelayed(this.view, scrollRunnable, (long)delayMillis);
					} else {
						scrollRunnable.run();
					}
					needsReset = true;
				}
				break;
			}
			// ACTION_UP and ACTION_CANCEL begin the ramp-down, or end a run that is still waiting
			// to start.
			case 1: 
			case 3: {
				updateAnimation();
			}
		}
		// The event is never consumed, so the view still receives every touch.
		return false;
	}
}
