package com.altarel.mobile.android.rbtplus.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.vodafone.android.app.rbt.R;

import java.util.Iterator;

import unnamed.ButtonClickDelegate;
import unnamed.BlankAnimation;
import unnamed.Direction;
import unnamed.FlipItemGroup;
import unnamed.ItemViewHolder;
import unnamed.Logger;
import unnamed.UiUtils;
import unnamed.PlaybackController;
import unnamed.TonePreviewPlayer;

/**
 * View container for tiles, with the option to flip over to show buttons and
 * additional details.
 */
public class FlipItem<T> extends ViewFlipper implements View.OnClickListener,
		BetterNetworkImageView.LoadStateListener, Animation.AnimationListener {
	/**
	 * Callback interface for animation delegates.
	 */
	public interface AnimationDelegate {
		/**
		 * Called when a tile's front image has loaded, so a waiting cascade can go on.
		 */
		void onFlipped(FlipItem flipItem);
	}

	/**
	 * Handle passed to {@link ViewDelegate#bindItem}.
	 */
	public interface FlipItemHost {
	}

	/**
	 * Interface between tiles and adapters, which allows data to be bound to
	 * tiles without the adapter needing to know about view inflation.
	 */
	public interface ViewDelegate<T> {
		/**
		 * Creates a new view holder for the specified view.
		 */
		ItemViewHolder<T> createViewHolder(View layoutView, ButtonClickDelegate<T> buttonClickedDelegate);

		/**
		 * Returns the layout resource ID to inflate for the back-side of the
		 * tile.
		 */
		int getLayoutResId();

		/**
		 * Handles a click event on the tile.
		 */
		void onItemClicked(Context context, T item);

		/**
		 * Called when the item changes, before the view holder of the back side
		 * is re-bound.
		 */
		void bindItem(FlipItemHost itemHost, T item);
	}

	/**
	 * The {@link FlipItemHost} a tile hands to its delegate: gives access to the tile itself, for
	 * example to load the front image.
	 */
	public static class FlipItemHostImpl implements FlipItemHost {
		public final FlipItem<?> flipItem;

		public FlipItemHostImpl(FlipItem<?> flipItem) {
			this.flipItem = flipItem;
		}

		/**
		 * Applies the audio filter this tile shows, as its apply button does: the tile's click
		 * delegate gets the apply click with the tile's item. A null name, or a tile without item or
		 * delegate, does nothing.
		 */
		@SuppressWarnings("unchecked")
		public void applyAudioFilter(String filterName) {
			ButtonClickDelegate delegate = flipItem.buttonClickedDelegate;
			if (filterName != null && delegate != null && flipItem.item != null) {
				delegate.onButtonClick(R.id.btn_apply, flipItem.item);
			}
		}
	}

	/**
	 * Binder of the back side of an audio filter tile.
	 */
	public interface FlipSideBinder {
		int getLayoutResId();

		ItemViewHolder createViewHolder(View itemView, unnamed.ButtonClickDelegate parent);

		void onItemClicked(Context context, Object item);

		void applyFilter(FlipItemHost itemHost, Object item);
	}

	/**
	 * Static and shared by all tiles. It is built once, from the resources of the first tile that
	 * needs it.
	 */
	public static ColorFilter toneFilter;

	public AnimationDelegate animationDelegate;
	public ViewDelegate<T> viewDelegate;

	/**
	 * If {@code true}, enables the tile flip animation.
	 */
	public boolean flipEnabled;

	/**
	 * If {@code true}, the tile is waiting for the initial cascade animation.
	 */
	public boolean waitingForInitialCascade;

	/**
	 * <li>{@code -1} represents that no flip is in progress</li>
	 * <li>{@code 0} represents that a flip-back is in progress</li>
	 * <li>{@code 1} represents that a flip-forward is in progress</li>
	 */
	public int flipState;

	public final BetterNetworkImageView frontImage;
	public final int frontImageResId;
	public final FrameLayout flippedContainer;

	public ButtonClickDelegate<T> buttonClickedDelegate;

	public final FlipItemHost itemHost = new FlipItemHostImpl(this);
	public T item;

	/**
	 * Constructor.
	 */
	public FlipItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Attaching adds the flip_item children to this flipper. Child 0 is the front and child 1
		// holds flippedContainer.
		inflater.inflate(R.layout.flip_item, this, true);

		flippedContainer = findViewById(R.id.featured_item_flipped_side);
		frontImage = findViewById(R.id.img_featured_item_image);
		frontImage.setLoadStateListener(this);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlipItem, 0, 0);
			int src = a.getResourceId(R.styleable.FlipItem_frontImage, 0);
			frontImageResId = src;
			if (src != 0) {
				frontImage.setImageResource(src);
			}
			a.recycle();
		} else {
			frontImageResId = 0;
		}
		// -1 means no flip is in progress, so the first click is accepted.
		flipState = -1;
	}

	private void setUpFlippedImageView(View flippedView) {
		// With flipping disabled, the tone image on the back side is left as inflated.
		if (!flipEnabled) {
			return;
		}
		if (toneFilter == null) {
			// getFraction with base 1 returns the plain fraction. setScale multiplies RGB by it
			// and leaves alpha alone, so 0.5 halves each channel.
			float contrast = getResources().getFraction(R.fraction.featured_flipped_side_color_filter_contrast, 1, 1);

			ColorMatrix matrix = new ColorMatrix();
			matrix.setScale(contrast, contrast, contrast, 1.0f);

			toneFilter = new ColorMatrixColorFilter(matrix);
		}

		ImageView tone = flippedView.findViewById(R.id.flipped_side_tone_image);

		boolean useFallback = true;

		Drawable drawable = frontImage.getDrawable();
		if (frontImage.isImageLoaded() && drawable instanceof BitmapDrawable) {
			try {
				Bitmap original = ((BitmapDrawable) drawable).getBitmap();

				if (original != null) {
					// The copy is no larger than either the bitmap or the view.
					int width = Math.min(original.getWidth(), frontImage.getWidth());
					int height = Math.min(original.getHeight(), frontImage.getHeight());
					Matrix xform = new Matrix();

					// mirror the front image horizontally
					xform.postScale(-width / (float) original.getWidth(), height / (float) original.getHeight());
					xform.postTranslate(width, 0);

					Bitmap bmp = Bitmap.createBitmap(width, height, original.getConfig());
					if (bmp != null) {
						bmp.setDensity(original.getDensity());

						Paint paint = new Paint();
						paint.setColorFilter(toneFilter);

						Canvas canvas = new Canvas(bmp);
						canvas.drawBitmap(original, xform, paint);

						tone.setColorFilter(null);
						tone.setBackground(null);
						tone.setImageBitmap(bmp);

						useFallback = false;
					}
				}
			} catch (OutOfMemoryError e) {
				Logger.logException(e);
			}
		}
		if (useFallback) {
			// The fallback is a flat grey at the contrast fraction. For example, 0.5 gives
			// round(127.5) = 128 per channel.
			float factor = getResources().getFraction(R.fraction.featured_flipped_side_color_filter_contrast, 1, 1);
			int background = Math.round(factor * 255f);
			tone.setBackgroundColor(Color.rgb(background, background, background));

			int resId = frontImageResId;
			// A static front resource gets the same tone filter. Without one, the image and filter
			// are cleared.
			if (resId != 0) {
				tone.setImageResource(resId);
				tone.setColorFilter(toneFilter);
			} else {
				tone.setImageDrawable(null);
				tone.setColorFilter(null);
			}
		}
	}

	public final void inflateFlippedSide() {
		// This is a no-op once a back view exists, so the container holds at most one.
		// viewDelegate must already be set.
		if (!hasFlippedSide()) {
			LayoutInflater inflater;
			int resId = viewDelegate.getLayoutResId();

			inflater = LayoutInflater.from(flippedContainer.getContext());
			View flipped = inflater.inflate(resId, flippedContainer, false);
			ItemViewHolder<T> holder = viewDelegate.createViewHolder(flipped, buttonClickedDelegate);

			// The holder is stored as the tag so setItem can rebind it later.
			flipped.setTag(holder);
			holder.bind(item, 0);

			setUpFlippedImageView(flipped);

			flippedContainer.addView(flipped);
		}
	}

	public final boolean hasFlippedSide() {
		return (flippedContainer.getChildCount() > 0);
	}

	/** {@inheritDoc} */
	@Override
	public final void onAnimationEnd(Animation animation) {
		// The back view is dropped after a flip back ends, so the next flip inflates and binds it
		// afresh.
		if (getDisplayedChild() == 0) {
			flippedContainer.removeAllViews();
		}
		flipState = -1;
		// The delegate must be a FlipItemGroup, because it is cast unconditionally.
		AnimationDelegate delegate = animationDelegate;
		if (delegate != null) {
			((FlipItemGroup) delegate).startInitialCascade();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onAnimationStart(Animation animation) {
		// Every flip start clears the current entry and stops any playback.
		TonePreviewPlayer.getInstance().setCurrent(null);

		PlaybackController pc = PlaybackController.instance;
		if (pc != null) {
			pc.stop();
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View view) {
		// Clicks that arrive while a flip is animating are ignored.
		boolean initialClick = (flipState < 0);

		final Direction POPUP_DIRECTION = Direction.LEFT_RIGHT;
		final int POPUP_DURATION_MS = 250;

		if (initialClick) {
			if (getDisplayedChild() == 0) {
				inflateFlippedSide();

				UiUtils.flipTo(this, 1, POPUP_DIRECTION, POPUP_DURATION_MS, this);
				flipState = 1;

				viewDelegate.onItemClicked(view.getContext(), item);

				AnimationDelegate delegate = animationDelegate;
				if (delegate != null) {
					// Opening one tile asks every other tile in the group to flip back. flipBack
					// acts only on tiles that are open or opening.
					for (Iterator iterator = ((FlipItemGroup) delegate).items.iterator(); iterator.hasNext();) {
						FlipItem child = (FlipItem) iterator.next();
						if (child != this) {
							child.flipBack(POPUP_DURATION_MS);
						}
					}
				}
			} else if (frontImage.isImageLoaded()) {
				// Returning to the front is allowed only once the front image has loaded.
				UiUtils.flipTo(this, 0, POPUP_DIRECTION, POPUP_DURATION_MS, this);
				flipState = 0;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// With flipping disabled, the tile always shows its back side. This also reveals a hidden
		// tile still waiting for the cascade. It runs on every layout, and inflateFlippedSide does
		// nothing when a back view already exists.
		if (!this.flipEnabled || (this.waitingForInitialCascade && getVisibility() == View.INVISIBLE && getDisplayedChild() == 0)) {
			inflateFlippedSide();
			setDisplayedChild(1);
			setVisibility(View.VISIBLE);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void onLoaded() {
		// The tone is rebuilt from the newly loaded bitmap, except while the initial cascade is
		// pending.
		if (hasFlippedSide() && !this.waitingForInitialCascade) {
			setUpFlippedImageView(flippedContainer.getChildAt(0));
		}
		AnimationDelegate delegate = animationDelegate;
		if (delegate != null) {
			((FlipItemGroup) delegate).onFlipped(this);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onFailed() {
		// The front keeps its placeholder; the tile still opens, and flipping back stays blocked
		// until an image has loaded.
	}

	/**
	 * Sets the delegate notified of flip animations and image loads.
	 */
	public final void setAnimationDelegate(AnimationDelegate delegate) {
		animationDelegate = delegate;
	}

	/**
	 * Sets an action to fire when item buttons are clicked.
	 */
	public void setButtonClickedDelegate(ButtonClickDelegate<T> delegate) {
		buttonClickedDelegate = delegate;
	}

	/**
	 * Enables or disables the tile flip animation.
	 */
	public final void setFlipTileAnimation(boolean enable) {
		flipEnabled = enable;
		if (enable) {
			setOnClickListener(this);
		}
	}

	/**
	 * Binds the specified data to the tile, flipping the tile back if
	 * necessary.
	 */
	public final void setItem(T newTag) {
		T oldTag = item;
		// Comparison is by identity, so rebinding the same instance does nothing.
		if (oldTag != newTag) {
			item = newTag;
			// A tile that already had an item flips back immediately, with no animation, before it
			// is rebound.
			if (oldTag != null && !this.waitingForInitialCascade) {
				flipBack(0);
			}
			// bindItem runs before the back holder is rebound, as the interface contract states.
			viewDelegate.bindItem(itemHost, newTag);
			if (hasFlippedSide()) {
				View flipped = flippedContainer.getChildAt(0);
				ItemViewHolder<T> holder = (ItemViewHolder<T>) flipped.getTag();

				holder.bind(newTag, 0);
				// When the front image is not loaded, the tone is redone now and takes the
				// fallback path.
				if (oldTag != null && !frontImage.isImageLoaded()) {
					setUpFlippedImageView(flipped);
				}
			}
		}
	}

	public final T getItem() {
		return item;
	}

	/**
	 * Sets the view binding delegate for this tile.
	 */
	public final void setViewDelegate(ViewDelegate<T> delegate) {
		viewDelegate = delegate;
	}

	/**
	 * Marks whether the tile is waiting for the initial cascade animation.
	 */
	public final void setWaitingForInitialCascadeAnimation(boolean waiting) {
		waitingForInitialCascade = waiting;
	}

	public final boolean flipBack(int durationMillis) {
		// only flip back when the back side is shown or being flipped to
		if (getDisplayedChild() == 1 || flipState == 1) {
			// While the front image is not loaded, the back side stays and false is returned.
			if (frontImage.isImageLoaded()) {
				Rect dirtyRect = new Rect();
				boolean showing = getGlobalVisibleRect(dirtyRect);

				// Returns true only for an animated flip. State is reset later in onAnimationEnd.
				if (showing && durationMillis > 0) {
					UiUtils.flipTo(this, 0, Direction.LEFT_RIGHT, durationMillis, this);
					flipState = 0;
					return true;
				} else {
					/* Not visible or no duration: switch back without a visible
					 * animation.
					 */
					Animation outAnimation = new BlankAnimation(null);
					Animation inAnimation = new BlankAnimation(null);

					// The blank in-animation carries this listener, so onAnimationEnd still runs
					// its cleanup and group notification.
					inAnimation.setAnimationListener(this);
					setOutAnimation(outAnimation);
					setInAnimation(inAnimation);

					// The animations are set before switching, so ViewFlipper uses them for this
					// change.
					setDisplayedChild(0);
					flippedContainer.removeAllViews();

					flipState = -1;
				}
			}
		}
		return false;
	}
}
