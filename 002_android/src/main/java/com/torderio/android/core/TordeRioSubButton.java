/*
 * Square 48 dp image button of the floating menu. Its image is read by file name through
 * DaoManager and ResourceUtil, and a tap calls the TordeRioSDK method matching its type.
 */
package com.torderio.android.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;

/**
 * A button of the floating button's menu: "HOME", "CHAT" or "LEADERBOARD" opens that screen.
 */
public class TordeRioSubButton extends ImageView implements View.OnClickListener {

	private String type;

	public TordeRioSubButton(Context context, String type) {
		super(context);
		this.type = type;
		// For example, 48 dp is 144 pixels at a density of 3.
		int size = DeviceUtil.convertDpToPixel(context, 48);
		setLayoutParams(new FrameLayout.LayoutParams(size, size));
		setScaleType(ScaleType.FIT_XY);
		// Type "CHAT" loads "ic_sub_chat.png". A null type throws here at toLowerCase.
		ResourceUtil.setImageBitmap(this, DaoManager.getInstance(context), "ic_sub_" + type.toLowerCase() + ".png");
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any other type string leaves the button doing nothing.
		if ("HOME".equals(type)) {
			TordeRioSDK.getInstance().showHome();
		} else if ("CHAT".equals(type)) {
			TordeRioSDK.getInstance().showChat();
		} else if ("LEADERBOARD".equals(type)) {
			TordeRioSDK.getInstance().showLeaderBoard();
		}
	}
}
