/*
 * Shows photos fetched page by page from the web service in a three-column grid. onActivityCreated
 * creates the list and adapter and asks for the first page with a null cursor. photoListener
 * appends each returned photo to arrMedia, stores the cursor and count used by the next request,
 * and refreshes the grid. Scrolling leads to onLoadMore, which requests another page only when the
 * last response reported a full page. Tapping a cell opens PhotoViewerFragment for that photo's
 * URL, and every request is tagged with TAG so onDetach can cancel any still pending.
 */
package com.torderio.android.media;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.entity.Media;
import com.torderio.android.core.interfaces.OnLoadMoreListener;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torderio.android.media.adapter.MediaAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlinePhotoFragment extends Fragment implements AdapterView.OnItemClickListener,
		OnLoadMoreListener.LoadMoreListener {
	private static final String TAG = "OnlinePhotoFragment";
	/**
	 * Used both as the requested page size and as the test for whether another page may exist.
	 */
	private static final int PAGE_SIZE = 20;
	
	private Context context;
	private ProgressBar loading;
	private GridView gv;
	
	/**
	 * Null until the first successful response, then replaced by each page's "cursor" value, or ""
	 * when that key is absent.
	 */
	private String cursor;
	/**
	 * Starts at 0, so onLoadMore does nothing until a page has come back.
	 */
	private int count;
	
	private TordeRioPreferences pref;
	private TordeRioWS ws;

	private MediaAdapter adapter;
	private ArrayList<Media> arrMedia;

	public static OnlinePhotoFragment newInstance() {
		return new OnlinePhotoFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Both helpers are singletons initialised with the activity context before any request is
		// made.
		ws = TordeRioWS.getInstance().initialize(context);
		pref = TordeRioPreferences.getInstance().init(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int size4 = DeviceUtil.convertDpToPixel(context, 4);
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The spinner shows and the grid stays invisible until a response arrives; both listeners
		// swap their visibility.
		loading = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
				DeviceUtil.convertDpToPixel(context, 24),
				DeviceUtil.convertDpToPixel(context, 24));
		lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lpLoading);
		loading.setVisibility(View.VISIBLE);

		gv = new GridView(context);
		gv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		gv.setNumColumns(3);
		gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gv.setHorizontalSpacing(size4);
		gv.setVerticalSpacing(size4);
		gv.setVisibility(View.INVISIBLE);
		gv.setOnItemClickListener(this);
		// The scroll listener is given this fragment as its LoadMoreListener.
		gv.setOnScrollListener(new OnLoadMoreListener(this));
		
		root.addView(loading);
		root.addView(gv);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is created here rather than in onCreate, so every view-creation pass starts
		// with an empty list and a fresh adapter.
		arrMedia = new ArrayList<Media>();
		adapter = new MediaAdapter(context, arrMedia, false);
		gv.setAdapter(adapter);
	
		// On this first call the cursor is still null.
		ws.getPhoto(TAG, PAGE_SIZE, cursor, photoListener, photoErrorListener);
	}
	
	@Override
	public void onLoadMore() {
		// For example, a reply with count 20 allows another request, while count 13 marks the last
		// page and stops loading. Before any success count is 0, so no request is sent.
		if (count == PAGE_SIZE) {
			ws.getPhoto(TAG, PAGE_SIZE, cursor, photoListener, photoErrorListener);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
		// Any viewer already shown under the same tag is removed in this transaction, so only one
		// viewer is open at a time.
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager()
				.findFragmentByTag("PHOTO_VIEWER");
		if (prev != null) {
			ft.remove(prev);
		}
		// With the transaction on the back stack, the back key removes the viewer.
		ft.addToBackStack(null);

		// Create and show the dialog.
		PhotoViewerFragment newFragment = PhotoViewerFragment.newInstance(
				arrMedia.get(pos).getUrl(), false);
		// show() adds the dialog under the tag and commits the transaction.
		newFragment.show(ft, "PHOTO_VIEWER");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// A page still on its way would answer a screen without an activity.
		ws.cancelRequests(TAG);
	}
	
	/**
	 * Shows a centred message in the grid's parent. Any earlier empty view is removed first so
	 * messages never pile up. GridView displays this view only while its adapter is empty.
	 */
	private void setEmptyList(String message) {
		TextView txtEmpty = new TextView(getActivity());
		txtEmpty.setText(message);
		txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
		txtEmpty.setGravity(Gravity.CENTER);
		if (gv.getEmptyView() != null) {
			((ViewGroup) gv.getParent()).removeView(gv.getEmptyView());
		}
		((ViewGroup) gv.getParent()).addView(txtEmpty,
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		gv.setEmptyView(txtEmpty);
	}

	/*******************************************************************************
	 * WEB SERVICES
	 ******************************************************************************/
	
	private Response.Listener<JSONObject> photoListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "get photo request success");
			TordeRioLog.d(response.toString());
			loading.setVisibility(View.GONE);
			gv.setVisibility(View.VISIBLE);

			// A page counts as a success only when status is true and errorCode is 0. Missing keys
			// default to false and 0, so a reply without status is ignored apart from hiding the
			// spinner.
			boolean status = JSONUtil.getBoolean(response, "status",
					false);
			int errorCode = JSONUtil.getInt(response, "errorCode",
					0);
			if (status && errorCode == 0) {
				JSONObject jsoData = JSONUtil.getJSONObject(response,
						"data");
				cursor = JSONUtil.getString(jsoData,
						"cursor", "");
				count = JSONUtil.getInt(jsoData,
						"count", 0);
				JSONArray jsaPhotos = JSONUtil.getJSONArray(jsoData,
						"photos");
				int length = jsaPhotos.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsoPhoto = JSONUtil.getJSONObject(jsaPhotos, i);
					Media item = new Media();
					item.setId(JSONUtil.getString(jsoPhoto,
							"photoId", ""));
					item.setType(JSONUtil.getString(jsoPhoto,
							"type", ""));
					item.setThumb(JSONUtil.getString(jsoPhoto,
							"thumb", ""));
					item.setUrl(JSONUtil.getString(jsoPhoto,
							"url", ""));
					arrMedia.add(item);
				}
				// arrMedia builds up across pages, so the "no photo" text appears only when no
				// page so far has held a photo.
				if (arrMedia.isEmpty()) {
					setEmptyList(DaoManager.getInstance(context).getStringByKey(
							"no_photo_found", pref.getCurrentLanguage()));
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	private Response.ErrorListener photoErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "get photo request error");
			error.printStackTrace();
			loading.setVisibility(View.GONE);
			gv.setVisibility(View.VISIBLE);
			// Because the empty view only shows while the adapter is empty, a failed later page
			// leaves the photos already loaded on screen.
			setEmptyList(DaoManager.getInstance(context).getStringByKey(
					"request_error", pref.getCurrentLanguage()));
		}
	};

}
