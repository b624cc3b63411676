/*
 * Shows the current game's clans in a paged list fetched through TordeRioWS, with a centred
 * spinner that is swapped for the list once the first request returns or fails. initVariables sets
 * networkOperator and preferences, which getClanList dereferences, so it must have run before init
 * or onLoadMore. init fetches the first page once, and onLoadMore, the callback handed to the
 * LoadMoreScrollListener, fetches the next page with the cursor kept from the last good response.
 * Tapping a member's clan posts a TopicClickEvent, while a guest gets a dialog instead, and
 * onDetach cancels pending requests by TAG.
 */
package com.torderio.android.chat.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import android.support.v4.app.FragmentActivity;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.ui.adapter.ClanListAdapter;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.entity.Clan;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.interfaces.LoadMoreScrollListener;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClanListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, LoadMoreScrollListener.LoadMoreListener {

	private FragmentActivity hostActivity;
	/**
	 * TAG is also the request tag given to getClanList, which is what lets onDetach cancel this
	 * fragment's requests.
	 */
	private final String TAG = ClanListFragment.class.getSimpleName();
	private ProgressBar loading;
	private ListView listView;
	/**
	 * Holds every clan loaded so far; the adapter is built over it in setContentView, and each
	 * page is appended to it, never swapped for a new list.
	 */
	private List<Clan> clans = new ArrayList<Clan>();
	private ClanListAdapter adapter;
	/**
	 * Paging cursor sent with each request: empty for the first page, then replaced by data.cursor
	 * from each successful response.
	 */
	private String cursor = "";
	private TordeRioPreferences preferences;

	private TordeRioWS networkOperator;

	public static ClanListFragment newInstance() {
		return new ClanListFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host is kept because initVariables hands it to TordeRioWS. The cast means this
		// fragment can only attach to an FragmentActivity.
		hostActivity = (FragmentActivity) activity;
	}

	@Override
	protected View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final RelativeLayout mParent = new RelativeLayout(inflater.getContext());
		mParent.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mParent.setBackgroundColor(ColorParser.parseColor(ColorParser.BG_COLOR));

		// Create the loading progress
		loading = new ProgressBar(mContext, null,
				android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		// The spinner is 24dp square, converted to pixels for the screen density.
		final RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
				Util.convertDPToPixels(mContext, 24),
				Util.convertDPToPixels(mContext, 24));
		loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(loadingParams);

		// Create the list view which will contain the clans
		listView = new ListView(mContext);
		listView.setDivider(new ColorDrawable(Color.parseColor("#cccccc")));
		listView.setDividerHeight(1);
		listView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		listView.setCacheColorHint(Color.TRANSPARENT);
		adapter = new ClanListAdapter(mContext, 0, clans);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The list stays hidden behind the centred spinner until the first response or error arrives.
		listView.setVisibility(View.GONE);
		// The scroll listener receives this fragment as its LoadMoreListener, so onLoadMore below
		// is the method it calls back.
		listView.setOnScrollListener(new LoadMoreScrollListener(this));

		// The list is added after the spinner, so it draws above it, but the spinner shows while
		// the list is GONE.
		mParent.addView(loading);
		mParent.addView(listView);

		return mParent;
	}

	/**
	 * Besides networkOperator and preferences, this hands hostActivity to TordeRioWS, so onAttach
	 * must have run first.
	 */
	@Override
	protected void initVariables() {
		// init volley
		TordeRioVolley.init(mContext);
		// init networkOperator
		networkOperator = TordeRioWS.getInstance().initialize(hostActivity);
		// init preference
		preferences = TordeRioPreferences.getInstance().init(mContext);
	}

	@Override
	protected void initActions() {
	}

	/**
	 * Requests one page for the stored game id starting at cursor; the first page and later pages
	 * share the same success and error listeners.
	 */
	private void getClanList() {
		networkOperator.getClanList(TAG, preferences.getGameId(), cursor,
				getClansSuccess(), getClansError());
	}

	/**
	 * Stops repeated init calls from fetching the first page again and adding its clans twice;
	 * onLoadMore does not check this flag.
	 */
	private boolean inited = false;

	public void init() {
		if (inited) {
			return;
		}
		inited = true;

		getClanList();
	}

	private Response.Listener<JSONObject> getClansSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());

				// Visibility is switched before the body is checked, so the list appears even when
				// the server reports failure or the JSON is malformed.
				loading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				try {
					int errorCode = response.getInt("errorCode");
					boolean status = response.getBoolean("status");

					// Any other status or errorCode leaves clans and cursor unchanged, so the next
					// onLoadMore asks for the same page again.
					if (status == true && errorCode == 0) {

						JSONObject data = response.getJSONObject("data");
						// The cursor is read from data, but the clans are parsed from the whole
						// response.
						cursor = data.getString("cursor");

						List<Clan> clanList = JSONUtil
								.parseGameClansList(response);

						// Appending keeps earlier pages: a first page of 20 clans and a second of
						// 20 give 40 rows.
						for (Clan clan : clanList) {
							clans.add(clan);
						}
						// Without this the ListView keeps showing the old row count after the
						// append.
						adapter.notifyDataSetChanged();

					}

				} catch (JSONException e) {
					// A missing errorCode, status, data or cursor field lands here; the error is
					// only printed, and the spinner is already hidden.
					e.printStackTrace();
				}

			}
		};
	}

	private Response.ErrorListener getClansError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request keeps cursor and clans as they were; only the spinner is
				// swapped for the list so it is not left on screen.
				error.printStackTrace();
				loading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		};
	}

	@Override
	public void onLoadMore() {
		getClanList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item comes from the adapter, so the position indexes the clans it was built over.
		final Clan clan = (Clan) parent.getItemAtPosition(position);

		// A guest cannot open the clan. The dialog sends them to the TordeRio app when it is
		// installed, and to the web page otherwise.
		if (clan.getMemberStatus().equalsIgnoreCase("guest")) {
			AlertDialogManager.showBasicDialogWithListener(mContext,
					"You must join clan first", "Join",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Util.checkAppInstalled(mContext,
									"com.appota.torderio")) {
								try {
									// Each value is Uri-encoded so characters such as & or spaces
									// cannot split the query; a clan name "A&B" goes in as
									// "A%26B".
									String p = String
											.format("torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s",
													Uri.encode(clan.getClanId()),
													Uri.encode(clan.getName()),
													Uri.encode(Util.getApiKey(mContext)),
													Uri.encode(preferences.getUserId()));
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(p));
									// setPackage limits the intent to the app checked above, so no
									// other handler of the torderio scheme receives the access
									// token.
									i.setPackage("com.appota.torderio");
									startActivity(i);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
							} else {
								Util.goToTordeRioWeb(mContext);
							}
						}
					});
		} else {
			// A member's tap is passed on through the default EventBus with the clan id and the
			// type "clan".
			EventBus.getDefault().post(
					new Event.TopicClickEvent(clan.getClanId(), "clan"));
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Volley delivers no callback for a cancelled request, so pending clan requests cannot
		// touch these views after the fragment leaves its activity.
		networkOperator.cancelRequests(TAG);
	}
}
