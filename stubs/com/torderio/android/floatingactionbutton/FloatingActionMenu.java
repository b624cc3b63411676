// Stand-in for the vendored com.torderio.android.floatingactionbutton.FloatingActionMenu (served only
// as an AAR): opens the sub-action buttons on an arc around the main action view, facing the middle
// of the screen, and closes them back into it, both animated. The main action view sits in its own
// window (its layout params are WindowManager.LayoutParams, gravity LEFT|TOP): each sub-action button
// gets a window of the same kind, placed in the same coordinates. A tap on the main action view
// toggles the menu.
package com.torderio.android.floatingactionbutton;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionMenu {

	public interface MenuStateChangeListener {
		public void onMenuOpened(FloatingActionMenu menu);

		public void onMenuClosed(FloatingActionMenu menu);
	}

	private static final long DURATION = 250;
	/** The arc the sub-action buttons are spread over, in degrees. */
	private static final double ARC = 90;

	private final Activity activity;
	private final WindowManager windowManager;
	private final View mainActionView;
	private final List<View> subActionViews;
	private final List<WindowManager.LayoutParams> subParams = new ArrayList<WindowManager.LayoutParams>();
	private final MenuStateChangeListener stateChangeListener;
	private boolean open;
	private ValueAnimator animator;

	private FloatingActionMenu(Activity activity, View mainActionView, List<View> subActionViews,
			MenuStateChangeListener stateChangeListener) {
		this.activity = activity;
		this.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		this.mainActionView = mainActionView;
		this.subActionViews = subActionViews;
		this.stateChangeListener = stateChangeListener;
		for (int i = 0; i < subActionViews.size(); i++) {
			subParams.add(new WindowManager.LayoutParams());
		}
		mainActionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (open) {
					close(true);
				} else {
					open(true);
				}
			}
		});
	}

	public boolean isOpen() {
		return open;
	}

	public void open(boolean animated) {
		if (open) {
			return;
		}
		open = true;
		stopAnimation();
		WindowManager.LayoutParams mainParams = (WindowManager.LayoutParams) mainActionView.getLayoutParams();
		int mainWidth = mainActionView.getWidth();
		int mainHeight = mainActionView.getHeight();
		if (mainWidth == 0) {
			mainActionView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mainWidth = mainActionView.getMeasuredWidth();
			mainHeight = mainActionView.getMeasuredHeight();
		}
		int centerX = mainParams.x + mainWidth / 2;
		int centerY = mainParams.y + mainHeight / 2;

		int subSize = 0;
		for (View sub : subActionViews) {
			sub.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			subSize = Math.max(subSize, Math.max(sub.getMeasuredWidth(), sub.getMeasuredHeight()));
		}
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int gap = (int) (8 * metrics.density);
		// the arc faces the middle of the screen, and is wide enough for the buttons not to touch
		double direction = Math.atan2(metrics.heightPixels / 2.0 - centerY, metrics.widthPixels / 2.0 - centerX);
		int count = subActionViews.size();
		double step = count > 1 ? Math.toRadians(ARC) / (count - 1) : 0;
		double radius = Math.max(mainWidth, mainHeight) / 2.0 + subSize / 2.0 + gap;
		if (count > 1) {
			radius = Math.max(radius, (subSize + gap) / (2 * Math.sin(step / 2)));
		}

		final int[] startX = new int[count];
		final int[] startY = new int[count];
		final int[] endX = new int[count];
		final int[] endY = new int[count];
		for (int i = 0; i < count; i++) {
			View sub = subActionViews.get(i);
			WindowManager.LayoutParams params = subParams.get(i);
			double angle = direction - step * (count - 1) / 2 + step * i;
			endX[i] = centerX + (int) Math.round(radius * Math.cos(angle)) - sub.getMeasuredWidth() / 2;
			endY[i] = centerY + (int) Math.round(radius * Math.sin(angle)) - sub.getMeasuredHeight() / 2;
			if (sub.getParent() == null) {
				params.width = WindowManager.LayoutParams.WRAP_CONTENT;
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				params.type = mainParams.type;
				params.flags = mainParams.flags;
				params.format = mainParams.format;
				params.gravity = Gravity.LEFT | Gravity.TOP;
				params.x = animated ? centerX - sub.getMeasuredWidth() / 2 : endX[i];
				params.y = animated ? centerY - sub.getMeasuredHeight() / 2 : endY[i];
				sub.setAlpha(animated ? 0f : 1f);
				windowManager.addView(sub, params);
			}
			startX[i] = params.x;
			startY[i] = params.y;
		}
		if (animated) {
			animate(startX, startY, endX, endY, 1f);
		} else {
			moveSubViews(startX, startY, endX, endY, 1f, 1f);
		}
		if (stateChangeListener != null) {
			stateChangeListener.onMenuOpened(this);
		}
	}

	public void close(boolean animated) {
		if (!open) {
			return;
		}
		open = false;
		stopAnimation();
		if (animated) {
			int count = subActionViews.size();
			int[] startX = new int[count];
			int[] startY = new int[count];
			int[] endX = new int[count];
			int[] endY = new int[count];
			WindowManager.LayoutParams mainParams = (WindowManager.LayoutParams) mainActionView.getLayoutParams();
			for (int i = 0; i < count; i++) {
				View sub = subActionViews.get(i);
				startX[i] = subParams.get(i).x;
				startY[i] = subParams.get(i).y;
				endX[i] = mainParams.x + (mainActionView.getWidth() - sub.getMeasuredWidth()) / 2;
				endY[i] = mainParams.y + (mainActionView.getHeight() - sub.getMeasuredHeight()) / 2;
			}
			animate(startX, startY, endX, endY, 0f);
		} else {
			removeSubViews();
		}
		if (stateChangeListener != null) {
			stateChangeListener.onMenuClosed(this);
		}
	}

	private void animate(final int[] startX, final int[] startY, final int[] endX, final int[] endY,
			final float endAlpha) {
		final float startAlpha = 1f - endAlpha;
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(DURATION);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				moveSubViews(startX, startY, endX, endY, fraction, startAlpha + (endAlpha - startAlpha) * fraction);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// a close that ran to its end takes the buttons away
				if (!open) {
					removeSubViews();
				}
			}
		});
		animator.start();
	}

	private void stopAnimation() {
		if (animator != null) {
			ValueAnimator running = animator;
			animator = null;
			running.removeAllListeners();
			running.cancel();
		}
	}

	private void moveSubViews(int[] startX, int[] startY, int[] endX, int[] endY, float fraction, float alpha) {
		for (int i = 0; i < subActionViews.size(); i++) {
			View sub = subActionViews.get(i);
			if (sub.getParent() == null) {
				continue;
			}
			WindowManager.LayoutParams params = subParams.get(i);
			params.x = startX[i] + Math.round((endX[i] - startX[i]) * fraction);
			params.y = startY[i] + Math.round((endY[i] - startY[i]) * fraction);
			sub.setAlpha(alpha);
			windowManager.updateViewLayout(sub, params);
		}
	}

	private void removeSubViews() {
		for (View sub : subActionViews) {
			if (sub.getParent() != null) {
				windowManager.removeView(sub);
			}
		}
	}

	public static class Builder {
		private final Activity activity;
		private final List<View> subActionViews = new ArrayList<View>();
		private View mainActionView;
		private MenuStateChangeListener stateChangeListener;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder addSubActionView(View subActionView) {
			subActionViews.add(subActionView);
			return this;
		}

		public Builder attachTo(View mainActionView) {
			this.mainActionView = mainActionView;
			return this;
		}

		public Builder setStateChangeListener(MenuStateChangeListener listener) {
			stateChangeListener = listener;
			return this;
		}

		public FloatingActionMenu build() {
			return new FloatingActionMenu(activity, mainActionView, new ArrayList<View>(subActionViews),
					stateChangeListener);
		}
	}
}
