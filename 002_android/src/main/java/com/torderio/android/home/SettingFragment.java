/*
 * Settings dialog whose only setting is the app language. setContentView builds the view tree in
 * code: a close image, a divider, a localized label and a language spinner. onActivityCreated then
 * fills the spinner from daoManager's language list. It selects the entry whose code matches the
 * saved preference and records that position in indexLang. When the user picks a different
 * position, onItemSelected stores the new code, applies the locale and relaunches the host
 * activity with its own intent, so the screen is rebuilt in the new language.
 */
package com.torderio.android.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderio.android.chat.model.Language;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.home.adapter.LanguageAdapter;

import java.util.ArrayList;

public class SettingFragment extends TordeRioBaseDialog implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private final String COLOR_BACKGROUND = "#f4f4f6";
	private final String COLOR_LINE = "#e8eaf1";
	private final String COLOR_TEXT = "#292f33";
	private ImageView imgClose;
	private Spinner spLanguage;
	/**
	 * Position of the saved language in arrLang. onItemSelected compares against it to tell a real
	 * change from the spinner merely reporting its current selection. It stays 0 when no code
	 * matches.
	 */
	private int indexLang;
	private ArrayList<Language> arrLang;
	
	public static SettingFragment newInstance() {
		return new SettingFragment();
    }

	@Override
	protected View setContentView() {
		// The 48 dp value named width is reused as the height of the label and spinner rows, while
		// the close image is 48 by 36 dp.
		int width = DeviceUtil.convertDpToPixel(context, 48);
		int height = DeviceUtil.convertDpToPixel(context, 36);
		int padding = DeviceUtil.convertDpToPixel(context, 8);
		
		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		imgClose = new ImageView(context);
		// RelativeLayout rules refer to sibling ids, so each view gets an id from
		// ResourceUtil.setViewId before another view's rule references it.
		ResourceUtil.setViewId(imgClose);
		ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_back.png");
		RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(width, height);
		lpClose.setMargins(padding, padding, 0, 0);
		imgClose.setLayoutParams(lpClose);
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);
		
		View line = new View(context);
		ResourceUtil.setViewId(line);
		line.setBackgroundColor(Color.parseColor(COLOR_LINE));
		RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 1));
		lpLine.setMargins(0, padding, 0, 0);
		lpLine.addRule(RelativeLayout.BELOW, imgClose.getId());
		line.setLayoutParams(lpLine);
		
		TextView txtLanguage = new TextView(context);
		ResourceUtil.setViewId(txtLanguage);
		txtLanguage.setText(daoManager.getStringByKey("language", language));
		txtLanguage.setTextColor(Color.parseColor(COLOR_TEXT));
		txtLanguage.setTextSize(16);
		txtLanguage.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams lpTxtLanguage = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, width);
		lpTxtLanguage.setMargins(padding, padding, 0, 0);
		lpTxtLanguage.addRule(RelativeLayout.BELOW, line.getId());
		txtLanguage.setLayoutParams(lpTxtLanguage);
		
		spLanguage = new Spinner(context);
		ResourceUtil.setViewId(spLanguage);
		spLanguage.setMinimumWidth(DeviceUtil.convertDpToPixel(context, 96));
		RelativeLayout.LayoutParams lpSpLanguage = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, width);
		lpSpLanguage.setMargins(0, padding, padding, 0);
		lpSpLanguage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The label and spinner are both 48 dp high with the same top margin, so aligning their
		// bottoms keeps them on one row, label on the left and spinner on the right.
		lpSpLanguage.addRule(RelativeLayout.ALIGN_BOTTOM, txtLanguage.getId());
		spLanguage.setLayoutParams(lpSpLanguage);
		spLanguage.setOnItemSelectedListener(this);
		
		root.addView(imgClose);
		root.addView(line);
		root.addView(txtLanguage);
		root.addView(spLanguage);
		
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ws.sendGaScreenView("setting");
		final String lang = pref.getCurrentLanguage();
		arrLang = new ArrayList<Language>();
		arrLang.addAll(daoManager.getListLanguage());
		// The adapter must be attached before setSelection, since selecting a position needs the
		// items to exist.
		spLanguage.setAdapter(new LanguageAdapter(context, arrLang));
		final int length = arrLang.size();
		if (length > 0){
			for (int i = 0; i < length; i++){
				if (lang.equals(arrLang.get(i).getCode())){
					indexLang = i;
					// indexLang is set before setSelection. The selection callback the spinner
					// then delivers for this position finds the two equal and does not restart the
					// activity.
					spLanguage.setSelection(i);
					Util.setLocale(lang, context);
					break;
				}
			}
		}		
	}

	@Override
	public void onClick(View v) {
		if (v == imgClose){
			dismiss();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,	long id) {
		// Equal positions mean the spinner is only reporting the language already in use, such as
		// the initial callback after setSelection. Without this guard the activity would relaunch
		// as soon as the dialog first showed.
		if (indexLang != position){
			final String lang = arrLang.get(position).getCode();
			pref.setCurrentLang(lang);
			Util.setLocale(lang, context);
			
			// Starting the activity's own intent and then finishing it replaces the current
			// instance with a fresh one, which builds its text under the newly applied locale.
			startActivity(getActivity().getIntent());
			getActivity().finish(); 
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}
}
