/*
 * Shows a popup with a three-column grid of six text colors. Tapping a color posts a
 * TextColorSelectEvent on the default EventBus with the tapped position, then closes the popup.
 * The event carries only the index, so receivers must map it back through the same order used to
 * fill the list below.
 */
package com.torderio.android.chat.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;

import android.support.v4.app.FragmentManager;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.ui.adapter.ColorPickerAdapter;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerWindow extends TordeRioPopupWindow {
	protected static final String TAG = ColorPickerWindow.class.getSimpleName();

	/**
	 * Uses the parent constructor without a fragment manager, so getView receives null and ignores
	 * it.
	 */
	public ColorPickerWindow(Context context) {
		super(context);
	}

	@Override
	public View getView(Context context, FragmentManager fragmentManager) {
		return createTextColorLayout(context);
	}

	private View createTextColorLayout(Context context) {
        LinearLayout parent = new LinearLayout(context);
        parent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        GridView gridView = new GridView(context);
        gridView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gridView.setHorizontalSpacing(Util.convertDPToPixels(context, 4));
		gridView.setVerticalSpacing(Util.convertDPToPixels(context, 4));
		// Six colors in three columns give two rows.
		gridView.setNumColumns(3);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		
		// This order defines the index sent in the event: 0 black, 1 blue, 2 green, 3 red, 4
		// yellow, 5 purple. Reordering the list changes which color each index means.
		List<String> colorCodes = new ArrayList<String>();
		colorCodes.add(ColorParser.CHAT_BLACK);
		colorCodes.add(ColorParser.CHAT_BLUE);
		colorCodes.add(ColorParser.CHAT_GREEN);
		colorCodes.add(ColorParser.CHAT_RED);
		colorCodes.add(ColorParser.CHAT_YELLOW);
		colorCodes.add(ColorParser.CHAT_PURPLE);
		
		ColorPickerAdapter adapter = new ColorPickerAdapter(context, 0, colorCodes);
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid position is sent as is, and the popup closes after posting.
				EventBus.getDefault().post(new Event.TextColorSelectEvent(position));
				dismiss();
			}
		});
		
		parent.addView(gridView);
		
		return parent;
	}
	
}
