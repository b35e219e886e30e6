/*
 * Plays a view animation loaded from an animation resource, either at once (runAnimation) or on
 * each click of the view (setupClickAnimation). Its lifecycle is reported to an optional callback
 * as the event strings "start", "repeat", "end" or "cancel", together with the view. One object
 * acts as click listener, Animation listener and Animator listener, and every lifecycle override
 * forwards to the same callback. Animations are loaded with MainActivity.getInstance() as context,
 * so that instance must exist before either static helper runs.
 */
package com.pelvino.triton.apputils;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelvino.triton.MainActivity;

public class AnimatedClickListener implements View.OnClickListener, Animation.AnimationListener, Animator.AnimatorListener {
	/**
	 * Receives the event name and the view given at construction, which is not necessarily the
	 * view that was clicked.
	 */
	public interface AnimationCallback {
		void onEvent(String event, View view);
	}
	private final View view;
	private final AnimationCallback callback;
	private Animation animation;
	private ViewPropertyAnimator animator;

	/**
	 * Plays once right away; the listener is not set as the view's click listener, so clicks do
	 * not replay it.
	 */
	public static void runAnimation(View view, int animRes, AnimationCallback callback) {
		MainActivity act = MainActivity.getInstance();
		Animation animation = AnimationUtils.loadAnimation(act, animRes);
		AnimatedClickListener listener = new AnimatedClickListener(view, animation, callback);
		listener.playAnimations();
	}

	public static void bindAnimator(View view, ViewPropertyAnimator animator, AnimationCallback callback) {
	}

	/**
	 * The one Animation instance is reused for every click, so each click restarts it through
	 * startAnimation.
	 */
	public static void setupClickAnimation(View view, int animRes, AnimationCallback callback) {
		MainActivity act = MainActivity.getInstance();
		Animation animation = AnimationUtils.loadAnimation(act, animRes);
		AnimatedClickListener listener = new AnimatedClickListener(view, animation, callback);
		view.setOnClickListener(listener);
	}

	/**
	 * Chains to the private constructor first so the final fields are set before this.callback is
	 * tested; a null callback replaces any listener already on the Animation with null.
	 */
	public AnimatedClickListener(View view, Animation anim, AnimationCallback callback) {
		this(view, callback);
		this.animation = anim;
		if (this.callback != null)
			anim.setAnimationListener(this);
		else
			anim.setAnimationListener(null);
	}

	private AnimatedClickListener(View view, AnimationCallback callback) {
		this.view = view;
		this.callback = callback;
	}

	/**
	 * Either source may be absent; each one that is non-null is started.
	 */
	private void playAnimations() {
		if (animation != null)
			view.startAnimation(animation);
		if (animator != null)
			animator.start();
	}

	/**
	 * Only the Animator path reports "cancel", because Animation.AnimationListener has no cancel
	 * callback.
	 */
	@Override
	public void onAnimationCancel(Animator animator) {
		if (this.callback != null)
			this.callback.onEvent("cancel", view);
	}

	@Override
	public void onAnimationEnd(Animation anim) {
		if (this.callback != null)
			this.callback.onEvent("end", view);
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		if (this.callback != null)
			this.callback.onEvent("end", view);
	}

	/**
	 * The isReverse overloads report the same events as the one-argument forms and ignore the
	 * direction.
	 */
	@Override
	public void onAnimationEnd(Animator animator, boolean isReverse) {
		if (this.callback != null)
			this.callback.onEvent("end", view);
	}

	@Override
	public void onAnimationRepeat(Animation anim) {
		if (this.callback != null)
			this.callback.onEvent("repeat", view);
	}

	@Override
	public void onAnimationRepeat(Animator animator) {
		if (this.callback != null)
			this.callback.onEvent("repeat", view);
	}

	@Override
	public void onAnimationStart(Animation anim) {
		if (this.callback != null)
			this.callback.onEvent("start", view);
	}

	@Override
	public void onAnimationStart(Animator animator) {
		if (this.callback != null)
			this.callback.onEvent("start", view);
	}

	@Override
	public void onAnimationStart(Animator animator, boolean isReverse) {
		if (this.callback != null)
			this.callback.onEvent("start", view);
	}

	/**
	 * Ignores v and animates the view stored at construction.
	 */
	@Override
	public void onClick(View v) {
		playAnimations();
	}
}
