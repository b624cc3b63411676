/*
 * Shows the user's chat clans in a list whose header is a search box, loads more clans as the list
 * scrolls, and swaps the list to search results when a search is submitted. One ListView switches
 * between two adapters, each over its own list: chat clans accumulate in arrClan across pages
 * using the cursor and count from the last response, while search results fill arrSearch, which is
 * cleared before each search. Every response or error hides the spinner and shows the list, then
 * either refreshes the adapter or sets an empty-list message. Tapping a clan opens its
 * conversation if the user has joined it, and otherwise hands off to the TordeRio app or website.
 */
package com.torderio.android.chat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.adapter.SearchClanAdapter;
import com.torderio.android.core.entity.Clan;
import com.torderio.android.core.interfaces.OnLoadMoreListener;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchClanFragment extends BaseSearchFragment implements
		AdapterView.OnItemClickListener, TextView.OnEditorActionListener,
		OnLoadMoreListener.LoadMoreListener {

	private static final String TAG = SearchClanFragment.class.getSimpleName();

	/**
	 * Result limit for each text search; the search request is sent with offset 0 and is not
	 * paged.
	 */
	private static final int LIMIT = 20;
	/**
	 * Sent as the limit of each chat clan request. Paging continues only while a response's count
	 * equals it.
	 */
	private static final int PAGE_SIZE = 10;

	public static SearchClanFragment newInstance() {
		return new SearchClanFragment();
	}

	private ListView lv;
	private ProgressBar loading;
	private View header;
	private TordeRioPreferences pref;

	/**
	 * Number of clans the server reported in the latest chat clan response; onLoadMore compares it
	 * with PAGE_SIZE to decide whether another page exists.
	 */
	private int count;
	/**
	 * Paging position returned by the server; it starts empty in onActivityCreated so the first
	 * request fetches the first page, and each successful response replaces it.
	 */
	private String cursor;

	/**
	 * Two backing lists with their own adapters, so switching between the clan list and search
	 * results takes only setAdapter and the loaded clan pages survive while a search is shown.
	 */
	private ArrayList<Clan> arrClan;
	private ArrayList<Clan> arrSearch;

	private SearchClanAdapter adapterClan;
	private SearchClanAdapter adapterSearch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		RelativeLayout mainLayout = new RelativeLayout(context);
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		loading = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
				DeviceUtil.convertDpToPixel(context, 24),
				DeviceUtil.convertDpToPixel(context, 24));
		lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lpLoading);
		loading.setVisibility(View.VISIBLE);

		header = getHeaderView();

		lv = new ListView(context) {
			@Override
			public void setVisibility(int visibility) {
				// An empty list stays shown for its header, the search box; the empty text lies over it.
				super.setVisibility(visibility == View.GONE ? View.VISIBLE : visibility);
			}
		};
		ResourceUtil.setViewId(lv);
		lv.setDivider(null);
		lv.setCacheColorHint(Color.TRANSPARENT);
		// The header is added before setAdapter, which makes the ListView wrap each adapter it is
		// given in a HeaderViewListAdapter; onLoadMore relies on that wrapper in its cast.
		lv.addHeaderView(header);
		// Hidden until the first response arrives; INVISIBLE, unlike GONE, passes through the
		// override above unchanged.
		lv.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lpLv = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lv.setLayoutParams(lpLv);
		lv.setOnItemClickListener(this);
		// The scroll listener is given this fragment as its LoadMoreListener, which is how
		// onLoadMore below gets called.
		lv.setOnScrollListener(new OnLoadMoreListener(this));

		mainLayout.addView(loading);
		mainLayout.addView(lv);

		return mainLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// pref supplies the user id that goes into the deep link built in onItemClick.
		pref = TordeRioPreferences.getInstance().init(context);

		edtSearch.setOnEditorActionListener(this);

		cursor = "";

		arrClan = new ArrayList<Clan>();
		arrSearch = new ArrayList<Clan>();

		adapterClan = new SearchClanAdapter(context, arrClan);
		adapterSearch = new SearchClanAdapter(context, arrSearch);

		lv.setAdapter(adapterClan);

		// Requests the first page of chat clans; the result arrives in chatClanListener or
		// chatClanErrorListener.
		ws.getChatClans(TAG, PAGE_SIZE, cursor, chatClanListener,
				chatClanErrorListener);
	}

	private Response.Listener<JSONObject> chatClanListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "get list chat clan request success");
			TordeRioLog.d(response.toString());

			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);

			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);

			// A response counts as success only when status is true and errorCode is 0; anything
			// else shows the request_error message.
			if (status && errorCode == 0) {
				JSONObject jsoData = JSONUtil.getJSONObject(response, "data");

				// count and cursor come from this page and decide whether, and from where, the
				// next onLoadMore request continues.
				count = JSONUtil.getInt(jsoData, "count", 0);
				cursor = JSONUtil.getString(jsoData, "cursor", "");

				JSONArray jsaClan = JSONUtil.getJSONArray(jsoData, "clans");
				int length = jsaClan.length();
				// Each clan is appended rather than replacing the list, so successive pages
				// accumulate in arrClan behind the same adapter.
				for (int i = 0; i < length; i++) {
					JSONObject jsoClan = JSONUtil.getJSONObject(jsaClan, i);
					Clan item = new Clan();
					item.setLevel(JSONUtil.getInt(jsoClan, "level", 0));
					item.setTotalMember(JSONUtil.getInt(jsoClan,
							"totalMember", 0));
					item.setTotalPost(JSONUtil
							.getInt(jsoClan, "totalPost", 0));
					item.setTotalComment(JSONUtil.getInt(jsoClan,
							"totalComment", 0));
					item.setTotalTip(JSONUtil.getInt(jsoClan, "totalTip", 0));
					item.setClanId(JSONUtil.getString(jsoClan, "clanId", ""));
					item.setName(JSONUtil.getString(jsoClan, "name", ""));
					item.setImage(JSONUtil.getString(jsoClan, "image", ""));
					item.setCover(JSONUtil.getString(jsoClan, "cover", ""));
					item.setStatus(JSONUtil.getString(jsoClan, "status", ""));
					item.setMemberStatus(JSONUtil.getString(jsoClan,
							"memberStatus", ""));
					item.setRole(JSONUtil.getString(jsoClan, "role", ""));
					item.setTimeCreate(JSONUtil.getString(jsoClan,
							"timestamp", ""));
					arrClan.add(item);
				}

				// The empty message appears only when no clans at all have been loaded, since
				// arrClan also holds earlier pages.
				if (arrClan.isEmpty()) {
					setEmptyList(lv, daoManager.getStringByKey("no_clan_found",
							language));
				} else {
					adapterClan.notifyDataSetChanged();
				}
			} else {
				setEmptyList(lv,
						daoManager.getStringByKey("request_error", language));
			}
		}
	};

	/**
	 * A network or request failure shows the same request_error message as a response with a
	 * failed status.
	 */
	private Response.ErrorListener chatClanErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "get list chat clan request error");
			error.printStackTrace();

			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);

			setEmptyList(lv, daoManager.getStringByKey("request_error",
					language));
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// parent.getAdapter() is the header-wrapping adapter, so a position that counts the header
		// row still maps to the right clan in whichever list is showing.
		Clan item = (Clan) parent.getAdapter().getItem(position);

		// Only a memberStatus of exactly "joined" opens the in-app conversation; any other value
		// goes to the TordeRio app or, if it is not installed, the website.
		if (item.getMemberStatus().equals("joined")) {
			Bundle bundle = new Bundle();
			bundle.putString("topicId", item.getClanId());

			// Any existing CONVERSATION fragment is removed first so only one is shown, this
			// fragment is hidden rather than removed, and the back stack entry lets Back undo the
			// transaction and show this list again.
			FragmentTransaction ft = getActivity()
					.getSupportFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager()
					.findFragmentByTag("CONVERSATION");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack("CONVERSATION");
			ft.hide(this);

			ConversationFragment.newInstance(bundle).show(ft, "CONVERSATION");
		} else {
			if (Util.checkAppInstalled(context, "com.appota.torderio")) {
				try {
					// Each value is URI-encoded so names containing spaces, & or = cannot break
					// the deep link's query string, and setPackage limits the intent to that one
					// app.
					String clanUri = String
							.format("torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s",
									Uri.encode(item.getClanId()), Uri.encode(item.getName()),
									Uri.encode(Util.getApiKey(context)),
									Uri.encode(pref.getUserId()));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(clanUri));
					intent.setPackage("com.appota.torderio");
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				Util.goToTordeRioWeb(context);
			}
		}
	}

	@Override
	public void onLoadMore() {
		// The cast holds because the header makes the ListView wrap whichever adapter is set, and
		// the wrapped adapter tells which list is showing.
		ListAdapter lvAdapter = ((HeaderViewListAdapter) lv.getAdapter())
				.getWrappedAdapter();
		// Only the chat clan list pages. A page shorter than PAGE_SIZE (e.g. 7 of 10) means no more
		// clans, so paging stops.
		if (lvAdapter == adapterClan) {
			if (count == PAGE_SIZE)
				ws.getGameClans(TAG, PAGE_SIZE, cursor, chatClanListener,
						chatClanErrorListener);
		} else {
			lvAdapter = ((HeaderViewListAdapter) lv.getAdapter())
					.getWrappedAdapter();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the search action is handled: a non-empty query shows the spinner and switches to
		// the search adapter, while an empty one switches back to the clan list already loaded,
		// without any request.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			if (!TextUtils.isEmpty(v.getText())) {
				loading.setVisibility(View.VISIBLE);
				lv.setVisibility(View.INVISIBLE);
				// arrSearch is cleared before the request because searchClanListener only appends
				// to it.
				arrSearch.clear();
				lv.setAdapter(adapterSearch);
				ws.searchClanOfUser(TAG, v.getText().toString(), 0, LIMIT,
						searchClanListener, searchClanErrorListener);
				ws.sendGaEventNomal("search_clan");
			} else {
				lv.setAdapter(adapterClan);
			}
		}
		// Returning false leaves the event unconsumed, so the editor's default handling for the
		// action still runs.
		return false;
	}

	private Response.Listener<JSONObject> searchClanListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "search chat clan request success");
			TordeRioLog.d(response.toString());

			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);

			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);

			if (status && errorCode == 0) {
				JSONObject jsoData = JSONUtil.getJSONObject(response, "data");

				// Search results are read from "results" rather than "clans", and count and cursor
				// are left untouched, so a search does not disturb paging of the clan list.
				JSONArray jsaResults = JSONUtil.getJSONArray(jsoData, "results");
				int length = jsaResults.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsoClan = JSONUtil.getJSONObject(jsaResults, i);
					Clan item = new Clan();
					item.setLevel(JSONUtil.getInt(jsoClan, "level", 0));
					item.setTotalMember(JSONUtil.getInt(jsoClan, "totalMember",
							0));
					item.setTotalPost(JSONUtil.getInt(jsoClan, "totalPost", 0));
					item.setTotalComment(JSONUtil.getInt(jsoClan,
							"totalComment", 0));
					item.setTotalTip(JSONUtil.getInt(jsoClan, "totalTip", 0));
					item.setClanId(JSONUtil.getString(jsoClan, "clanId", ""));
					item.setName(JSONUtil.getString(jsoClan, "name", ""));
					item.setImage(JSONUtil.getString(jsoClan, "image", ""));
					item.setCover(JSONUtil.getString(jsoClan, "cover", ""));
					item.setStatus(JSONUtil.getString(jsoClan, "status", ""));
					item.setMemberStatus(JSONUtil.getString(jsoClan,
							"memberStatus", ""));
					item.setRole(JSONUtil.getString(jsoClan, "role", ""));
					item.setTimeCreate(JSONUtil.getString(jsoClan,
							"timestamp", ""));
					arrSearch.add(item);
				}

				if (arrSearch.isEmpty()) {
					setEmptyList(lv, daoManager.getStringByKey("no_clan_found",
							language));
				} else {
					adapterSearch.notifyDataSetChanged();
				}
			} else {
				setEmptyList(lv, "Server is busy. Please try again later!");
			}
		}
	};

	private Response.ErrorListener searchClanErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "search chat clan request error");
			error.printStackTrace();

			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);

			setEmptyList(lv, daoManager.getStringByKey("request_error",
					language));
		}
	};
}
