/*
 * Shows the current game's players in a paged list loaded through TordeRioWS, with a centred
 * spinner until the first request answers or fails. initVariables provides networkOperator and
 * preferences, which getGamePlayers needs, so it must have run before init or onLoadMore. init
 * loads the first page only once, onLoadMore loads further pages from the stored cursor, and each
 * successful page is appended to people. A tap posts a TopicClickEvent keyed by alias or user id,
 * and onDetach cancels outstanding requests by TAG.
 */
package com.torderio.android.chat.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.torderio.android.chat.model.People;
import com.torderio.android.chat.ui.adapter.PeopleListAdapter;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.data.TordeRioWS;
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

public final class PlayerListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, LoadMoreScrollListener.LoadMoreListener {

	private FragmentActivity hostActivity;
	/**
	 * Used as the request tag in getGamePlayers as well as for logging, so onDetach can cancel by
	 * it.
	 */
	private final String TAG = PlayerListFragment.class.getSimpleName();
	private ProgressBar loading;
	private ListView listView;
	/**
	 * All players loaded so far; the adapter is built over this list, and pages are added to it,
	 * never replaced.
	 */
	private List<People> people = new ArrayList<People>();
	private PeopleListAdapter adapter;
	/**
	 * Empty for the first request, then set to data.cursor after each successful page.
	 */
	private String cursor = "";
	private TordeRioPreferences preferences;

	private TordeRioWS networkOperator;

	public static PlayerListFragment newInstance() {
		return new PlayerListFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host is kept for initVariables, which passes it to TordeRioWS. Attaching to anything
		// but an FragmentActivity fails this cast.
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
		final RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
				Util.convertDPToPixels(mContext, 24),
				Util.convertDPToPixels(mContext, 24));
		loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(loadingParams);

		// Create the list view which will contain the players
		listView = new ListView(mContext);
		listView.setDivider(new ColorDrawable(Color.parseColor("#cccccc")));
		listView.setDividerHeight(1);
		listView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		listView.setCacheColorHint(Color.TRANSPARENT);
		// Passing people here ties the adapter to the list that getPlayersSuccess appends to.
		adapter = new PeopleListAdapter(mContext, 0, people);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Hidden until the first response or error, while the centred spinner shows.
		listView.setVisibility(View.GONE);
		listView.setOnScrollListener(new LoadMoreScrollListener(this));

		mParent.addView(loading);
		mParent.addView(listView);

		return mParent;

	}

	private boolean inited = false;

	/**
	 * The flag makes a second init call a no-op, so the first page is not added twice; onLoadMore
	 * skips this check.
	 */
	public void init() {
		if (inited) {
			return;
		}
		inited = true;

		getGamePlayers();
	}

	/**
	 * Both the first page and every later one go through this call with the same listeners; only
	 * cursor differs.
	 */
	private void getGamePlayers() {
		networkOperator.getGamePlayers(TAG, preferences.getGameId(),
				cursor, getPlayersSuccess(), getPlayersError());
	}

	private Response.Listener<JSONObject> getPlayersSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());

				// The spinner is hidden before the status check, so even a rejected or malformed
				// response reveals the list.
				loading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				try {
					int errorCode = response.getInt("errorCode");
					boolean status = response.getBoolean("status");

					// Any other result adds nothing and keeps the old cursor, so the next load
					// asks for the same page again.
					if (status == true && errorCode == 0) {

						JSONObject data = response.getJSONObject("data");
						cursor = data.getString("cursor");

						// Parsing takes the full response, while the cursor comes from its data
						// object.
						List<People> peopleList = JSONUtil
								.parseGamePlayers(response);

						// Rows accumulate: 15 players on the first page and 15 on the next give
						// 30.
						for (People p : peopleList) {
							people.add(p);
						}
						adapter.notifyDataSetChanged();
					}

				} catch (JSONException e) {
					// Missing fields only print a trace here; the spinner has already been hidden.
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener getPlayersError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request leaves people and cursor untouched and just replaces the
				// spinner with the list.
				error.printStackTrace();
				loading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		};
	}

	/**
	 * hostActivity is read here, so onAttach has to come first; networkOperator and preferences
	 * must be set before any page request.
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

	@Override
	public void onLoadMore() {
		getGamePlayers();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// This local shadows the people field, so below it names the tapped player, not the list.
		People people = (People) parent.getItemAtPosition(position);

		// Players without an alias are opened by user id
		if (people.getAliasId() == null
				|| TextUtils.isEmpty(people.getAliasId())) {
			// A player whose alias is null or "" is sent by user id with type "user"; any
			// non-empty alias goes out with type "alias".
			EventBus.getDefault().post(
					new Event.TopicClickEvent(people.getUserId(), "user"));
		}
		else{
			EventBus.getDefault().post(
					new Event.TopicClickEvent(people.getAliasId(), "alias"));
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping requests tagged TAG keeps late responses from reaching views after the fragment
		// is detached.
		networkOperator.cancelRequests(TAG);
	}
}
