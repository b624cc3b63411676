/*
 * Shows a dialog of the user's sticker packs: one icon tab per pack sits above a pager whose pages
 * are four-column grids of that pack's stickers, and tapping a sticker posts its id on the default
 * EventBus and closes the dialog. loadData uses the local store when it holds any packs, reading
 * them on a background thread. Otherwise it requests the packs over the network and saves each one
 * with its stickers. Both paths append to the shared stickerPacks list and then call showStickers,
 * which adds views to the root built in setContentView. Width, height and position follow the
 * orientation captured in initVariables.
 */
package com.torderio.android.chat.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.StickerPackDao;
import com.torderio.android.chat.widget.DynamicIconTabPageIndicator;
import com.torderio.android.chat.widget.PagerSlidingTabStrip;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.data.TordeRioWS;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class StickerHolderFragment extends BaseDialogFragment {
    private final String TAG = StickerHolderFragment.class.getSimpleName();
    /**
     * Static, so every newInstance call replaces the anchor that getAnchor returns for all
     * instances of this fragment.
     */
    private static View anchor;
    private StickerPagerAdapter adapter;
    /**
     * Filled by whichever load path runs and handed by reference to the pager adapter, so the
     * pages show what was appended before showStickers ran.
     */
    private List<StickerPack> stickerPacks = new ArrayList<StickerPack>();
    private TordeRioWS networkOperator;
    private DaoManager daoManager;
    private int orientation;
    private LinearLayout root;

    public static StickerHolderFragment newInstance(View anchor) {
        StickerHolderFragment fragment = new StickerHolderFragment();
        StickerHolderFragment.anchor = anchor;
        return fragment;
    }

    @Override
    protected void initVariables() {
        daoManager = DaoManager.getInstance(mContext);
        networkOperator = TordeRioWS.getInstance().initialize(mContext);
        orientation = Util.getScreenOrientation(mContext);
    }

    /**
     * A missing DAO or an empty pack table sends a network request. One or more stored packs are
     * loaded locally with no network call, so once packs are saved this path does not ask the
     * server again.
     */
    private void getMyStickers() {
        StickerPackDao stickerPackDao = daoManager.getStickerPackDao();
        if (stickerPackDao != null) {
            if (stickerPackDao.count() > 0) {
                getAllStickersAsync();
            } else {
                networkOperator.getMyStickers(TAG, getMyStickersSuccess(), getMyStickersError());
            }
        } else {
            networkOperator.getMyStickers(TAG, getMyStickersSuccess(), getMyStickersError());
        }
    }

    /**
     * Reads every stored pack off the UI thread and appends each one to stickerPacks. onSuccess
     * runs showStickers on the UI thread only when the read did not throw, so a failed read leaves
     * the dialog empty; getMyStickers does not wait on the returned task.
     */
    private Task<Void> getAllStickersAsync() {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                List<StickerPack> stickerPackList = daoManager.getAllStickers();
                for (StickerPack stickerPack : stickerPackList) {
                    stickerPacks.add(stickerPack);
                }
                return null;
            }
        }).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                showStickers();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    protected void loadData() {
        getMyStickers();
    }

    @Override
    protected View getAnchor() {
        return anchor;
    }

    private Response.Listener<JSONObject> getMyStickersSuccess() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                List<StickerPack> stickerPackList = JSONUtil.parseMyStickers(response);
                // An empty parse returns before showStickers, so the dialog stays blank and,
                // unlike the error path, shows no message.
                if (stickerPackList.size() == 0) {
                    return;
                }

                // Each pack is appended for display and persisted, first the pack row and then its
                // stickers keyed by the pack id, so a later open finds a non-zero count and loads
                // locally.
                for (StickerPack stickerPack : stickerPackList) {
                    stickerPacks.add(stickerPack);
                    daoManager.saveStickerPack(stickerPack);
                    daoManager.saveStickers(stickerPack.getStickers(), stickerPack.getStickerPackId());
                }

                showStickers();
            }
        };
    }

    /**
     * A failure shows the request error text; no tabs are shown.
     */
    private Response.ErrorListener getMyStickersError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The toast text is looked up in the DAO's string table under "request_error", in
                // the language currently set in preferences.
                Toast.makeText(mContext, daoManager.getStringByKey("request_error",
                        TordeRioPreferences.getInstance().init(mContext).getCurrentLanguage()), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Builds a new pager and tab strip on each call and appends both to root; the strip is added
     * first so it sits above the pager in the vertical layout. The pager's zero height with weight
     * 1 lets it take all the height left after the strip's fixed 36 dp.
     */
    private void showStickers() {
        ViewPager stickerPager = new ViewPager(mContext);
        stickerPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Keeps up to three pages on each side of the current one alive, so their grids are not
        // rebuilt when swiping between nearby packs.
        stickerPager.setOffscreenPageLimit(3);
        StickerPagerAdapter stickerAdapter = new StickerPagerAdapter(stickerPacks);
        stickerPager.setAdapter(stickerAdapter);
        DynamicIconTabPageIndicator tabsStrip = new DynamicIconTabPageIndicator(mContext);
        tabsStrip.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.convertDPToPixels(mContext, 36)));
        tabsStrip.setViewPager(stickerPager);
        root.addView(tabsStrip);
        root.addView(stickerPager);
    }

    @Override
    protected int getWidth() {
        // Landscape uses two thirds of the display width, multiplying before dividing, so 1920 px
        // gives 1280; portrait uses the full width.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return (Util.getDisplayWidth(mContext) * 2) / 3;
        } else {
            return Util.getDisplayWidth(mContext);
        }
    }

    @Override
    protected int getHeight() {
        // Landscape takes two thirds of the display height and portrait half, so 1080 px in
        // landscape gives 720 and 1920 px in portrait gives 960; integer division drops any
        // remainder.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return (Util.getDisplayHeight(mContext) * 2) / 3;
        } else {
            return Util.getDisplayHeight(mContext) / 2;
        }
    }

    @Override
    protected String getWindowBackground() {
        return daoManager.getImageByName("com_torderio_black_transparent_window.9.png");
    }

    @Override
    protected int getYPos() {
        return Util.convertDPToPixels(mContext, 37);
    }

    /**
     * Builds the empty vertical container and keeps it in root, because showStickers adds the tab
     * strip and pager to it only after loading finishes.
     */
    @Override
    protected View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new LinearLayout(mContext);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);
        Util.setViewId(root);
        return root;
    }

    private class StickerPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.DynamicIconTabProvider {
        private List<StickerPack> stickerPacks;

        public StickerPagerAdapter(List<StickerPack> packs) {
            stickerPacks = packs;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Creates a fresh grid for the page and returns the grid itself as the page key, which
            // isViewFromObject compares by identity and destroyItem removes.
            GridView gridView = new GridView(mContext);
            gridView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            gridView.setPadding(Util.convertDPToPixels(mContext, 8), 0, 0, 0);
            gridView.setNumColumns(4);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            // Resource id 0 is never inflated, because getView builds every cell in code.
            StickerGridAdapter adapter = new StickerGridAdapter(mContext,
                                                                0,
                                                                stickerPacks.get(position).getStickers());
            gridView.setAdapter(adapter);
            container.addView(gridView);

            return gridView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((GridView) object);
        }

        @Override
        public String getPageIconUrl(int index) {
            return stickerPacks.get(index).getTabIcon();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged discard and rebuild every page instead of
            // keeping existing grids.
            return POSITION_NONE;
        }
        
        @Override
        public int getPageIconResId(int index) {
            // Always 0, so no drawable resource is offered for any tab; the icon is supplied as a
            // URL instead.
            return 0;
        }

        @Override
        public int getCount() {
            return stickerPacks.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            if (view == object) {
                return true;
            }
            return false;
        }

        /**
         * Builds sticker cells in code and keeps each cell's ImageView in a tag-held holder, so
         * recycled cells skip construction.
         */
        private class StickerGridAdapter extends ArrayAdapter<Sticker> {

            public StickerGridAdapter(Context context, int resource, List<Sticker> objects) {
                super(context, resource, objects);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    RelativeLayout root = new RelativeLayout(mContext);
                    root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    holder.sticker = new ImageView(mContext);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.convertDPToPixels(mContext, 48),
                                                                                         Util.convertDPToPixels(mContext, 48));
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    holder.sticker.setLayoutParams(params);
                    holder.sticker.setFocusable(false);
                    root.addView(holder.sticker);

                    convertView = root;

                    convertView.setClickable(true);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final Sticker sticker = getItem(position);
                // Picasso cancels any earlier pending load for the same ImageView, so a recycled
                // cell does not end up with the previous sticker's image.
                Picasso.with(mContext).load(sticker.getStickerUrl()).into(holder.sticker);

                // Set again on every bind, so the listener captures the sticker now at this
                // position rather than the one a recycled cell showed before.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Posts the sticker id for bus subscribers, then closes the dialog.
                        EventBus.getDefault().post(new Event.StickerClickEvent(sticker.getStickerId()));
                        dismiss();
                    }
                });

                return convertView;
            }

            private class ViewHolder {
                ImageView sticker;
            }
        }
    }
}
