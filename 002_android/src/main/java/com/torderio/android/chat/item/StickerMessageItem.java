/*
 * Builds and binds a chat row that shows a 48dp sticker. The sticker's url is looked up by its id
 * in DaoManager's image table. When the id is missing, the whole sticker list is fetched through
 * TordeRioWS and stored in that table. The sticker is then loaded only if the row still shows that
 * id. The sticker ImageView's own tag holds the id it shows, and that tag links a late reply to
 * the row. The name, time and send state are bound by the shared bindSenderAndState.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Image;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerMessageItem extends MessageItem {

    protected StickerMessage stickerMessage;
    private TordeRioWS networkOperator;
    /**
     * This value is passed with every sticker-list request made by this item.
     */
    private String tag;
    private Context context;
    private int userTextColor;
    private boolean byMe;
    private boolean showDivider;
    /**
     * Set once by createDB in the constructor. getView, the lookups and the reply handler all read
     * through it.
     */
    private DaoManager daoManager;
    private String language;

    /**
     * The language is read once here for the "sending" label. createDB must run before getView,
     * which reads daoManager.
     */
    public StickerMessageItem(Context context, StickerMessage stickerMessage, String tag, int userTextColor, boolean showDivider, boolean byMe) {
        language = TordeRioPreferences.getInstance().init(context).getCurrentLanguage();
        this.context = context;
        this.stickerMessage = stickerMessage;
        this.networkOperator = TordeRioWS.getInstance().initialize(context);
        this.tag = tag;
        this.userTextColor = userTextColor;
        this.byMe = byMe;
        this.showDivider = showDivider;
        createDB();
    }

    private void createDB() {
        daoManager = DaoManager.getInstance(context);
    }

    @Override
    public int getViewType() {
        // A reused convertView has its tag cast to this class's ViewHolder, so the view type keeps
        // reused rows within this layout.
        return MessageType.TYPE_STICKER.ordinal();
    }

    @Override
    public View getView(View convertView) {
        ViewHolder holder;
        // A row is built only when none is given for reuse, and its children are kept in the
        // holder on the row's tag.
        if (convertView == null) {

            RelativeLayout baseHolder = new RelativeLayout(context);
            baseHolder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            baseHolder.setPadding(0, 0, 0, Util.convertDPToPixels(context, 8));

            holder = new ViewHolder();

            holder.textUserName = new TextView(context);
            RelativeLayout.LayoutParams usernameHolderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            usernameHolderParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            usernameHolderParams.leftMargin = Util.convertDPToPixels(context, 8);
            usernameHolderParams.topMargin = Util.convertDPToPixels(context, 8);
            holder.textUserName.setLayoutParams(usernameHolderParams);
            holder.textUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.textUserName.setTextColor(userTextColor);
            holder.textUserName.setTypeface(Typeface.DEFAULT_BOLD);
            Util.setViewId(holder.textUserName);

            holder.textTime = new TextView(context);
            RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            timeParams.addRule(RelativeLayout.ALIGN_TOP, holder.textUserName.getId());
            timeParams.rightMargin = Util.convertDPToPixels(context, 8);
            timeParams.topMargin = Util.convertDPToPixels(context, 8);
            holder.textTime.setLayoutParams(timeParams);
            holder.textTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.textTime.setTextColor(ColorParser.parseColor(ColorParser.COLOR_GRAY));
            Util.setViewId(holder.textTime);

            holder.imgError = new ImageView(context);
            RelativeLayout.LayoutParams imageParamsError = new RelativeLayout.LayoutParams(Util.convertDPToPixels(context, 24), Util.convertDPToPixels(context, 24));
            imageParamsError.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageParamsError.addRule(RelativeLayout.CENTER_VERTICAL);
            imageParamsError.rightMargin = Util.convertDPToPixels(context, 8);
            holder.imgError.setLayoutParams(imageParamsError);
            // The icon bitmap is decoded from text stored under "ic_error.png", once for each new
            // row.
            holder.imgError.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_error.png")));
            holder.imgError.setVisibility(View.GONE);
            Util.setViewId(holder.imgError);

            holder.sticker = new ImageView(context);
            // Stickers always get a fixed 48dp square, whatever the size of the image.
            RelativeLayout.LayoutParams stickerParams = new RelativeLayout.LayoutParams(
                    Util.convertDPToPixels(context, 48),
                    Util.convertDPToPixels(context, 48));

            // The sticker is placed between the name and the time. No vertical rule is given, so
            // it sits at the top of the row.
            stickerParams.addRule(RelativeLayout.RIGHT_OF, holder.textUserName.getId());
            stickerParams.addRule(RelativeLayout.LEFT_OF, holder.textTime.getId());
            stickerParams.rightMargin = Util.convertDPToPixels(context, 8);
            stickerParams.leftMargin = Util.convertDPToPixels(context, 8);
            holder.sticker.setLayoutParams(stickerParams);

            baseHolder.addView(holder.textUserName);
            baseHolder.addView(holder.textTime);
            baseHolder.addView(holder.sticker);
            baseHolder.addView(holder.imgError);

            convertView = baseHolder;
            // The row's tag holds the ViewHolder. The sticker ImageView's own tag, set on each
            // bind, holds a sticker id.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // On a cache miss, the full sticker list is requested. Every bind of an uncached id sends
        // its own request. The tag names the sticker the view now shows.
        holder.sticker.setTag(stickerMessage.getStickerId());
        if(checkEmojiExists(stickerMessage.getStickerId())) {
            Picasso.with(context).load(getStickerUrlById(stickerMessage.getStickerId())).into(holder.sticker);
        } else {
            getAllStickers(stickerMessage.getStickerId(), holder);
        }

        bindSenderAndState(context, stickerMessage, showDivider, byMe, daoManager, language, convertView,
                holder.textUserName, holder.textTime, holder.imgError);

        return convertView;
    }

    @Override
    public Message getMessage() {
        return stickerMessage;
    }

    protected class ViewHolder {
        protected ImageView sticker;
        protected TextView textUserName;
        protected TextView textTime;
        private ImageView imgError;
    }

    /**
     * Returns true only when the image table holds a non-empty value for this id. For stickers
     * that value is the url.
     */
    protected boolean checkEmojiExists(String stickerId) {
        String emojiUrl = daoManager.getImageByName(stickerId);
        if(emojiUrl != null && !TextUtils.isEmpty(emojiUrl)) {
            return true;
        }
        return false;
    }

    protected String getStickerUrlById(String stickerId) {
        String emojiUrl = daoManager.getImageByName(stickerId);
        if(emojiUrl == null) {
            return "";
        } else {
            return emojiUrl;
        }
    }

    /**
     * The reply and the error go to listeners made for this holder and sticker id.
     */
    protected void getAllStickers(String stickerId, ViewHolder holder) {
        networkOperator.getAllStickers(tag, stickerId, getStickersSuccess(holder, stickerId), getStickersError());
    }

    /**
     * The holder is captured here. By the time the reply arrives it may already be bound to
     * another message, which the tag check below handles.
     */
    private Response.Listener<JSONObject> getStickersSuccess(final ViewHolder holder, final String stickerId) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // The reply must hold data.emojis, an array of objects with emojiId and url. A
                    // missing key throws JSONException. That stops the loop partway, and the
                    // entries stored before it stay.
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    JSONArray emojisArray = dataObj.getJSONArray("emojis");
                    int i = 0;
                    int size = emojisArray.length();
                    while(i < size) {
                        JSONObject emojiObj = emojisArray.getJSONObject(i);
                        Image image = new Image();
                        image.setName(emojiObj.getString("emojiId"));
                        image.setValue(emojiObj.getString("url"));
                        // insertOrReplace keys on the name. A repeated emojiId keeps the last url,
                        // and each fetch refreshes the urls already stored.
                        daoManager.getImageDao().insertOrReplace(image);
                        i++;
                    }
                    // The load targets the holder captured when the request was sent, only while
                    // that view still shows this sticker and the list holds it.
                    if (stickerId.equals(holder.sticker.getTag()) && checkEmojiExists(stickerId)) {
                        Picasso.with(context).load(getStickerUrlById(stickerId)).into(holder.sticker);
                    }

                } catch (JSONException e) {
                    // Parse errors are only logged, so the sticker stays blank until a later bind
                    // fetches again.
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener getStickersError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network errors are only logged and not retried here. The next bind of an
                // uncached id sends a new request.
                volleyError.printStackTrace();
            }
        };
    }


}
