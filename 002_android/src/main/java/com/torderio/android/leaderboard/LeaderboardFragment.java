/*
 * Runs a two-page leaderboard dialog over one ListView. showBoards and showRanking switch the page
 * by swapping adapters, the title and the back button, and both send TAG-tagged requests through
 * ws. The Volley listeners parse the JSON into arrBoards or arrPlayers, hide the spinner and leave
 * an empty-list text. The field board tells which page is showing. Taps, page switches and
 * response listeners all run on the main thread and share the lists, adapters and views.
 */
package com.torderio.android.leaderboard;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torderio.android.leaderboard.adapter.BoardDetailAdapter;
import com.torderio.android.leaderboard.adapter.ListBoardAdapter;
import com.torderio.android.leaderboard.entity.BoardItem;
import com.torderio.android.leaderboard.entity.BoardPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog with the game's leaderboards: first the list of boards, then, for the board tapped, its
 * ranking. Back returns from a ranking to the boards; close, like every way the dialog is
 * dismissed, posts FinishTordeRioActivity.
 */
public class LeaderboardFragment extends TordeRioBaseDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Tags every request of this dialog so that ws.cancelRequests(TAG) drops them together.
	 */
	private static final String TAG 			 = LeaderboardFragment.class.getSimpleName();
	private static final String COLOR_BACKGROUND = "#f4f4f6";
	private static final String COLOR_TITLE 	 = "#292f33";
	private static final String COLOR_LINE		 = "#e8eaf1";

	private ImageView imgClose;
	private ImageView imgBack;
	private TextView txtTitle;
	private ListView lv;
	private ProgressBar loading;

	/**
	 * Filled once by boardsListener and kept for the dialog's life; while it is empty, showBoards
	 * asks the server again.
	 */
	private ArrayList<BoardItem> arrBoards;
	/**
	 * Cleared whenever a ranking opens and refilled by detailListener; detailAdapter reads it in
	 * place.
	 */
	private ArrayList<BoardPlayer> arrPlayers;
	private ListBoardAdapter boardAdapter;
	private BoardDetailAdapter detailAdapter;
	/** The board whose ranking shows, or null while the boards show. */
	private BoardItem board;

	public static LeaderboardFragment newInstance() {
		return new LeaderboardFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the unit BoardDetailAdapter writes after each player's points
		pref.savePointUnit(daoManager.getStringByKey("point_unit", language));
	}

	@Override
	protected View setContentView() {
		// Sizes in dp converted to pixels for this device's density.
		int wButton = DeviceUtil.convertDpToPixel(context, 48);
		int hButton = DeviceUtil.convertDpToPixel(context, 36);
		int spacing = DeviceUtil.convertDpToPixel(context, 8);

		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		imgClose = new ImageView(context);
		ResourceUtil.setViewId(imgClose);
		ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_close.png");
		RelativeLayout.LayoutParams imgCloseLp = new RelativeLayout.LayoutParams(wButton, hButton);
		imgCloseLp.setMargins(spacing, spacing, 0, 0);
		imgClose.setLayoutParams(imgCloseLp);
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);

		// shown only while a board's ranking shows
		imgBack = new ImageView(context);
		ResourceUtil.setViewId(imgBack);
		ResourceUtil.setImageBitmap(imgBack, daoManager, "btn_menu_back.png");
		RelativeLayout.LayoutParams imgBackLp = new RelativeLayout.LayoutParams(wButton, hButton);
		imgBackLp.setMargins(0, spacing, spacing, 0);
		// Back sits at the top right and close at the top left, with the same top margin.
		imgBackLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgBack.setLayoutParams(imgBackLp);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);
		imgBack.setVisibility(View.GONE);

		txtTitle = new TextView(context);
		ResourceUtil.setViewId(txtTitle);
		txtTitle.setGravity(Gravity.CENTER);
		txtTitle.setTextColor(Color.parseColor(COLOR_TITLE));
		txtTitle.setTextSize(16);
		txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.BOLD);
		txtTitle.setSingleLine(true);
		RelativeLayout.LayoutParams txtTitleLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		txtTitleLp.setMargins(0, spacing, 0, 0);
		// Title, divider and content area are chained BELOW one another, which is why each anchor
		// gets an id first.
		txtTitleLp.addRule(RelativeLayout.BELOW, imgClose.getId());
		txtTitle.setLayoutParams(txtTitleLp);

		View vDivider = new View(context);
		ResourceUtil.setViewId(vDivider);
		vDivider.setBackgroundColor(Color.parseColor(COLOR_LINE));
		RelativeLayout.LayoutParams vDividerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 1));
		vDividerLp.setMargins(0, spacing, 0, 0);
		vDividerLp.addRule(RelativeLayout.BELOW, txtTitle.getId());
		vDivider.setLayoutParams(vDividerLp);

		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams layoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The content area holds the spinner and the list; setEmptyList also adds its text here,
		// as lv's parent.
		layoutLp.addRule(RelativeLayout.BELOW, vDivider.getId());
		layout.setLayoutParams(layoutLp);

		loading = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams loadingLp = new RelativeLayout.LayoutParams(DeviceUtil.convertDpToPixel(context, 24), DeviceUtil.convertDpToPixel(context, 24));
		loadingLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(loadingLp);

		lv = new ListView(context);
		ResourceUtil.setViewId(lv);
		lv.setDivider(null);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lv.setOnItemClickListener(this);

		layout.addView(loading);
		// The list is added after the spinner and lies on top of it; startLoading makes the list
		// INVISIBLE so the spinner shows.
		layout.addView(lv);

		root.addView(imgClose);
		root.addView(imgBack);
		root.addView(txtTitle);
		root.addView(vDivider);
		root.addView(layout);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ResourceUtil.setImageBitmap(imgHeader, daoManager, "head_leaderboard.png");

		// The lists and adapters must exist before showBoards, which tests arrBoards and attaches
		// boardAdapter.
		arrBoards = new ArrayList<BoardItem>();
		boardAdapter = new ListBoardAdapter(context, arrBoards);
		arrPlayers = new ArrayList<BoardPlayer>();
		detailAdapter = new BoardDetailAdapter(context, arrPlayers);

		// showBoards uses imgBack, txtTitle and lv, so setContentView must already have built
		// them.
		showBoards();

		ws.sendGaScreenView("leaderboard");
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// LoginActivity and BaseLoginDialogFragment react to this event by finishing and
		// dismissing.
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
	}

	@Override
	public void onClick(View v) {
		if (v == imgClose) {
			dismiss();
		} else if (v == imgBack) {
			// Back cancels a ranking still loading and shows the kept boards without asking again.
			showBoards();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// rows of a ranking do nothing
		if (board == null) {
			// No header views are added, so the position indexes arrBoards directly.
			showRanking(arrBoards.get(position));
		}
	}

	/***
	 * the two pages
	 */
	private void showBoards() {
		// a ranking still on its way is of no use any more
		ws.cancelRequests(TAG);
		// A null board marks the boards page; onItemClick opens rankings only then.
		board = null;
		// Removes the ranking page's empty or error text before the boards come back.
		removeEmptyList();
		imgBack.setVisibility(View.GONE);
		txtTitle.setText(daoManager.getStringByKey("leaderboard", language));
		lv.setAdapter(boardAdapter);

		// the boards are asked for once and kept
		if (arrBoards.isEmpty()) {
			// An earlier empty or failed answer leaves arrBoards empty, so returning here sends
			// the request again.
			startLoading();
			ws.getLeaderboards(TAG, boardsListener, errorListener);
		} else {
			// With cached boards, the spinner a ranking left running is hidden and the list is
			// shown.
			stopLoading();
		}
	}

	private void showRanking(BoardItem item) {
		// The chosen board stays here until showBoards clears it.
		board = item;
		imgBack.setVisibility(View.VISIBLE);
		txtTitle.setText(item.getName());
		// The list is cleared before the adapter is attached, so the previous board's players
		// never show under the new title.
		arrPlayers.clear();
		lv.setAdapter(detailAdapter);

		startLoading();
		// Tagged like the board request, so Back cancels a ranking still loading.
		ws.getLeaderboardDetail(TAG, item.getLeaderboardId(), detailListener, errorListener);
	}

	/***
	 * listener
	 */
	private Response.Listener<JSONObject> boardsListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Leaderboards request success");
			TordeRioLog.d(response.toString());

			// The spinner hides on every answer, success or not, before any parsing.
			stopLoading();

			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);

			// A missing status counts as failure (default false), and a missing errorCode as
			// success (default 0).
			if (status && errorCode == 0) {
				JSONArray jsaBoards = JSONUtil.getJSONArray(JSONUtil.getJSONObject(response, "data"), "boards");
				// Boards are appended to arrBoards, which boardAdapter reads in place, hence the
				// notify below.
				for (int i = 0; i < jsaBoards.length(); i++) {
					JSONObject jsoBoard = JSONUtil.getJSONObject(jsaBoards, i);
					BoardItem item = new BoardItem();
					item.setLeaderboardId(JSONUtil.getString(jsoBoard, "leaderboardId", ""));
					item.setName(JSONUtil.getString(jsoBoard, "name", ""));
					item.setImage(JSONUtil.getString(jsoBoard, "image", ""));
					arrBoards.add(item);
				}
				boardAdapter.notifyDataSetChanged();
				// Set even on success, because the ListView shows the empty view only while its
				// adapter has no rows.
				setEmptyList(daoManager.getStringByKey("leaderboard_empty", language));
			} else {
				// A refusal shows the server's message, or the request_error text when it sent
				// none.
				setEmptyList(JSONUtil.getString(response, "message", daoManager.getStringByKey("request_error", language)));
			}
		}
	};

	private Response.Listener<JSONObject> detailListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Leaderboard detail request success");
			TordeRioLog.d(response.toString());

			stopLoading();

			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);

			if (status && errorCode == 0) {
				JSONArray jsaPlayers = JSONUtil.getJSONArray(JSONUtil.getJSONObject(response, "data"), "players");
				for (int i = 0; i < jsaPlayers.length(); i++) {
					JSONObject jsoPlayer = JSONUtil.getJSONObject(jsaPlayers, i);
					BoardPlayer player = new BoardPlayer();
					// A player without a rank gets its position plus one, so the third entry
					// becomes rank 3.
					player.setRank(JSONUtil.getInt(jsoPlayer, "rank", i + 1));
					player.setAvatar(JSONUtil.getString(jsoPlayer, "avatar", ""));
					player.setFullName(JSONUtil.getString(jsoPlayer, "fullname", ""));
					player.setPoint(JSONUtil.getInt(jsoPlayer, "point", 0));
					arrPlayers.add(player);
				}
				detailAdapter.notifyDataSetChanged();
				setEmptyList(daoManager.getStringByKey("leaderboard_empty", language));
			} else {
				setEmptyList(JSONUtil.getString(response, "message", daoManager.getStringByKey("request_error", language)));
			}
		}
	};

	/**
	 * Shared by the board and ranking requests; either failure ends in the same generic text.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Leaderboard request error");
			TordeRioLog.d("Request error: " + error.getMessage());

			stopLoading();
			setEmptyList(daoManager.getStringByKey("request_error", language));
		}
	};

	/***
	 * common view
	 */
	private void startLoading() {
		// Any previous empty text goes first so it cannot show beside the spinner.
		removeEmptyList();
		loading.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the list's place in the layout.
		lv.setVisibility(View.INVISIBLE);
	}

	private void stopLoading() {
		loading.setVisibility(View.GONE);
		lv.setVisibility(View.VISIBLE);
	}

	private void setEmptyList(String message) {
		// At most one empty text lives in the content area, because the previous one is removed
		// first.
		removeEmptyList();

		TextView txtEmpty = new TextView(context);
		txtEmpty.setText(message);
		txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
		txtEmpty.setGravity(Gravity.CENTER);

		((ViewGroup) lv.getParent()).addView(txtEmpty, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lv.setEmptyView(txtEmpty);
	}

	private void removeEmptyList() {
		// Only setEmptyList sets an empty view, so a non-null one is always the text it added.
		if (lv.getEmptyView() != null) {
			((ViewGroup) lv.getParent()).removeView(lv.getEmptyView());
			lv.setEmptyView(null);
		}
	}
}
