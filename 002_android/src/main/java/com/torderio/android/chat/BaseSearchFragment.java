/*
 * Builds the shared search header for chat search screens and holds the services those screens
 * use. onCreate caches the host activity as context, the web service, DaoManager and the current
 * language. getHeaderView and setEmptyList read all of these, so they can only run after onCreate.
 * getHeaderView assembles a rounded bar holding an icon and a single-line search field, with the
 * bar's background drawn by createRoundedBackground. It keeps the field in edtSearch for
 * subclasses, and setEmptyList swaps in a centred message as a list's empty view.
 */
package com.torderio.android.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;

public class BaseSearchFragment extends Fragment {
	protected DaoManager daoManager;
	protected TordeRioWS ws;
	protected Context context;
	protected String language;
	/**
	 * Paging token for subclasses; onCreate sets it to the empty string before any request uses
	 * it.
	 */
	protected String cursor;
	/**
	 * Assigned only by getHeaderView, so it is null until that runs, and each call replaces it
	 * with a new field.
	 */
	protected EditText edtSearch;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context  	= this.getActivity();
		cursor	 	= "";
		ws		 	= TordeRioWS.getInstance().initialize(context);
		daoManager	= DaoManager.getInstance(context);
		// Language code passed to DaoManager.getStringByKey to pick the localized hint and
		// messages.
		language	= TordeRioPreferences.getInstance().init(context).getCurrentLanguage();
	}
	
	protected View getHeaderView() {
		// hHead serves as the icon size, the field height and the corner radius handed to
		// createRoundedBackground.
		int hHead 	= DeviceUtil.convertDpToPixel(context, 24);
		int padding = DeviceUtil.convertDpToPixel(context, 8);
		
		LinearLayout root = new LinearLayout(context);
		// The root uses AbsListView.LayoutParams, the params type a ListView uses for its rows and
		// headers, so the header can be placed in a list.
		ViewGroup.LayoutParams rootLp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(rootLp);
		
		/* header */
		LinearLayout layout = new LinearLayout(context);
		ResourceUtil.setViewBackground(layout, createRoundedBackground(hHead));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		// Vertical padding is half the horizontal, e.g. 4dp at top and bottom against 8dp at the
		// sides.
		layout.setPadding(padding, padding / 2, padding, padding / 2);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(padding, padding, padding, padding);
		layout.setLayoutParams(lp);
		
		ImageView img = new ImageView(context);
		ResourceUtil.setImageBitmap(img, daoManager, "head_chat.png");
		img.setLayoutParams(new ViewGroup.LayoutParams(hHead, hHead));
		
		edtSearch = new EditText(context);
		edtSearch.setHint(daoManager.getStringByKey("search", language));
		edtSearch.setTextSize(13);
		edtSearch.setTextColor(Color.parseColor("#292f33"));
		edtSearch.setHintTextColor(Color.parseColor("#8e8e93"));
		edtSearch.setSingleLine(true);
		// Puts a search action on the keyboard, so listeners attached to edtSearch receive
		// IME_ACTION_SEARCH.
		edtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edtSearch.setPadding(padding, 0, 0, 0);
		ResourceUtil.setViewBackground(edtSearch, null);
		edtSearch.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hHead));
		
		layout.addView(img);
		layout.addView(edtSearch);
		root.addView(layout);
		/* /header */
		
		return root;
	}
	
	protected void setEmptyList(ListView lv, String message) {
		TextView txtEmpty = new TextView(context);
		txtEmpty.setText(message);
		txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
		txtEmpty.setGravity(Gravity.CENTER);
		
		// The earlier empty view is taken out of the parent first, so repeated calls replace the
		// message instead of stacking views; the cast requires lv to already sit in a ViewGroup.
		if (lv.getEmptyView() != null)
			((ViewGroup) lv.getParent()).removeView(lv.getEmptyView());
		
		((ViewGroup) lv.getParent()).addView(txtEmpty, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lv.setEmptyView(txtEmpty);
	}
	
	private Drawable createRoundedBackground(int radius) {
		int paddingInDp = 1;
		int paddingPx = DeviceUtil.convertDpToPixel(context, paddingInDp);
		
		float[] outerRadius = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		RoundRectShape r = new RoundRectShape(outerRadius, null, null); // border color
		ShapeDrawable border = new ShapeDrawable(r);
		border.getPaint().setColor(Color.parseColor("#e8eaf1"));
		// In the LayerDrawable this 1dp padding on the border layer insets the white layer,
		// leaving a 1dp ring of the border colour around it.
		border.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
		
		// The inner corners shrink by twice the inset so the white shape fits inside the ring;
		// e.g. if 24dp is 48px and 1dp is 2px, the inner radius is 48 - 4 = 44.
		radius = radius - 2 * paddingPx;
		float[] innerRadius = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		r = new RoundRectShape(innerRadius, null, null); // inner color
		ShapeDrawable content = new ShapeDrawable(r);
		content.getPaint().setColor(Color.WHITE);
		
		Drawable[] layers = new Drawable[2];
    	layers[0] = border;
    	layers[1] = content;
    	
    	return new LayerDrawable(layers);
	}
}
