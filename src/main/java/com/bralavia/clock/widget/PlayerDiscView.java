package com.bralavia.clock.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvidor.clock.R;

/**
 * Record player: a disc with the album cover in its middle that turns while music plays and
 * stands still while paused.
 */
public class PlayerDiscView extends FrameLayout {

	/** One full turn takes this long. */
	private static final long TURN_DURATION = 20000;

	private View mDiscContainer;
	private ImageView mDiscImage;

	private ObjectAnimator mDiscAnimator;

	public PlayerDiscView(Context context) {
		this(context, null);
	}

	public PlayerDiscView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.player_disc_view, this, true);
		mDiscContainer = findViewById(R.id.player_disc_container);
		mDiscImage = (ImageView) findViewById(R.id.player_disc_image);
	}

	public void loadAlbumCover(int drawableId) {
		mDiscImage.setImageResource(drawableId);
	}

	/**
	 * Sets the disc turning from where it stands. Does nothing while it is already turning.
	 */
	public void startPlay() {
		if (mDiscAnimator == null || !mDiscAnimator.isRunning()) {
			turnDisc();
		}
	}

	/** Continues turning from the angle where pause stopped the disc. */
	public void rePlay() {
		startPlay();
	}

	/** Stops the disc at its current angle. */
	public void pause() {
		if (mDiscAnimator != null) {
			mDiscAnimator.cancel();
		}
	}

	/** A new track: the disc starts again from its upright position. */
	public void next() {
		pause();
		mDiscContainer.setRotation(0);
		turnDisc();
	}

	/**
	 * Starts an endless turn from the current angle. A cancelled animator leaves the view where it
	 * was, so pausing needs no pause support from the animator.
	 */
	private void turnDisc() {
		float from = mDiscContainer.getRotation() % 360;
		mDiscAnimator = ObjectAnimator.ofFloat(mDiscContainer, "rotation", from, from + 360f);
		mDiscAnimator.setDuration(TURN_DURATION);
		mDiscAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mDiscAnimator.setInterpolator(new LinearInterpolator());
		mDiscAnimator.start();
	}

	/**
	 * The endless animator would keep the view alive after its screen is gone.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		pause();
	}
}
