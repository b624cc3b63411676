// Stand-in for the vendored com.torderio.android.floatingactionbutton.SubActionButton (served only as
// an AAR): one button of a FloatingActionMenu, a frame around the caller's content view, which handles
// its own taps.
package com.torderio.android.floatingactionbutton;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class SubActionButton extends FrameLayout {

	private SubActionButton(Activity activity, View contentView) {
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
	 * One builder can build several buttons: each build wraps the content view set last.
	 */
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

		public SubActionButton build() {
			return new SubActionButton(activity, contentView);
		}
	}
}
