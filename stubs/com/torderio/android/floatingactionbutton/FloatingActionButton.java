// Stand-in for the vendored com.torderio.android.floatingactionbutton.FloatingActionButton (served
// only as an AAR): the main action button, a frame around the caller's content view. The caller
// places it (TordeRioButton adds it to its own window); a FloatingActionMenu attached to it opens
// and closes on a tap.
package com.torderio.android.floatingactionbutton;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FloatingActionButton extends FrameLayout {

	private FloatingActionButton(Activity activity, View contentView) {
		super(activity);
		if (contentView != null) {
			if (contentView.getLayoutParams() == null) {
				addView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						Gravity.CENTER));
			} else {
				addView(contentView);
			}
		}
	}

	/**
	 * The content view only shows the button: every touch goes to the button itself, so its touch
	 * and click listeners see the whole gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	public static class Builder {
		private final Activity activity;
		private View contentView;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setContentView(View contentView) {
			this.contentView = contentView;
			return this;
		}

		public FloatingActionButton build() {
			return new FloatingActionButton(activity, contentView);
		}
	}
}
