/*
 * Turns raw push payloads into stored chat messages, MQTT subscription changes and system
 * notifications. getInstance hands out one shared object, and init must run before
 * processPushMessage because it fills every collaborator field. A MESSAGE payload whose topic is
 * not stored locally is first fetched from the server and saved, and the response callback then
 * carries on with the same processing. A known topic goes straight to processChatNotifications,
 * which builds a MessageEntity for the payload's sub-type, stores a notification line for messages
 * from other users, and inserts the entity unless its id is already stored. Notifications are
 * posted on the UI thread after the topic image and the stored lines are loaded in the background.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.Notification;
import com.torderio.android.chat.model.NotificationMessage;
import com.torderio.android.chat.model.TopicEntity;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiveProcessingCenter {
    private static PushReceiveProcessingCenter defaultInstance;
    private static final String TAG = PushReceiveProcessingCenter.class.getSimpleName();

    /**
     * All of these stay null until init runs, and every processing path dereferences them.
     */
    private TordeRioWS networkOperator;
    private ConversationManager conversationManager;
    private DaoManager daoManager;
    private MessageEntityDao messageEntityDao;
    private TordeRioNotificationManager notificationManager;
    private Context context;
    private TordeRioPreferences preferences;

    /**
     * The unlocked check skips the monitor once the instance exists, and the second check inside
     * the lock stops a caller that waited on the lock from creating another instance.
     */
    public static PushReceiveProcessingCenter getInstance() {
        if (defaultInstance == null) {
            synchronized (PushReceiveProcessingCenter.class) {
                if (defaultInstance == null) {
                    defaultInstance = new PushReceiveProcessingCenter();
                }
            }
        }

        return defaultInstance;
    }

    /**
     * Returns this so it can be chained after getInstance. Calling it again replaces the context,
     * the preferences and every collaborator, including a new notification manager.
     */
    public PushReceiveProcessingCenter init(Context context, TordeRioPreferences tordeRioPreferences) {
        this.context = context;
        this.preferences = tordeRioPreferences;

        networkOperator = TordeRioWS.getInstance().initialize(context);
        conversationManager = ConversationManager.getInstance(context);
        daoManager = DaoManager.getInstance(context);
        messageEntityDao = daoManager.getMessageEntityDao();
        notificationManager = new TordeRioNotificationManager(context);

        return this;
    }

    /**
     * Expects a JSON object with a string "type" and an object "data". Malformed JSON or a missing
     * key is caught and only printed, so that push is dropped, and types other than MESSAGE (case
     * ignored) are skipped.
     */
    public void processPushMessage(String message) {
        try {
            JSONObject root = new JSONObject(message);

            String messageType = root.getString("type");

            JSONObject jsonData = root.getJSONObject("data");

            if (messageType.equalsIgnoreCase("MESSAGE")) {
                String topicId = jsonData.getString("topicId");
                // An unknown topic starts an asynchronous server lookup tagged with TAG, so in
                // that case the message is processed later in the success listener, after this
                // method has returned.
                if (!conversationManager.checkTopicExists(topicId)) {
                    networkOperator.getTopicInfo(TAG, topicId, getTopicInfoSuccess(jsonData), getTopicInfoError());
                } else {
                    TopicEntity topicEntityDb = conversationManager.getTopicEntityById(topicId);
                    // A topic reported as existing but not returned by the lookup is skipped
                    // without any message being stored.
                    if (topicEntityDb != null) {
                        // Only id, name, image, type and pathSub (which the add and kick broadcasts
                        // carry) are copied into the entity passed on, so nothing else from the
                        // stored topic goes through this parameter.
                        TopicEntity topicEntity = new TopicEntity();
                        topicEntity.setTopicId(topicEntityDb.getTopicId());
                        topicEntity.setName(topicEntityDb.getName());
                        topicEntity.setImage(topicEntityDb.getImage());
                        topicEntity.setType(topicEntityDb.getType());
                        topicEntity.setPathSub(topicEntityDb.getPathSub());

                        processChatNotifications(jsonData, topicEntity);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the original data object so the callback can finish the push once the topic is known.
     * Both status true and errorCode 0 are required, and the parsed topic is saved before
     * processing so that processChatNotifications finds the stored row.
     */
    private Response.Listener<JSONObject> getTopicInfoSuccess(final JSONObject jsonData) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());
                try {
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("errorCode");

                    if (status && errorCode == 0) {
                        TopicEntity topicEntity = JSONUtil.parseTopicInfo(jsonObject);
                        conversationManager.addTopicToDB(topicEntity);
                        processChatNotifications(jsonData, topicEntity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Branches on data.type: text, image, sticky, voice, add_user and kick_user. Any other value
     * fills no fields, so nothing is inserted. The parameter supplies the topic id and pathSub,
     * and the stored row supplies the local row id that becomes the message's topicId.
     */
    private void processChatNotifications(JSONObject jsonData, TopicEntity topicEntity) {
        try {
            if (jsonData == null) {
                return;
            }

            MessageEntity messageEntity = new MessageEntity();

            String type = jsonData.getString("type");
            String content = "";
            String ticker = "";
            // When this lookup returns null, only the notification row step below runs and no
            // message is built or stored.
            TopicEntity topicEntityDb = conversationManager.getTopicEntityById(topicEntity.getTopicId());

            // A result of 0 is taken to mean the topic has no notification row yet. A row is
            // inserted and its returned id is used, so each topic keeps one id that later also
            // serves as the system notification id.
            long nextId = daoManager.getNotificationId(topicEntity.getTopicId());
            if (nextId == 0) {
                Notification notification = new Notification();
                notification.setTopicId(topicEntity.getTopicId());
                nextId = daoManager.getNotificationDao().insert(notification);
            }

            if (topicEntityDb != null) {
                String fromId = "";
                String fromName = "";

                // data.from is read before the type branches, so a payload without it throws
                // JSONException and stores nothing, even for add_user and kick_user.
                JSONObject jsonFrom = jsonData.getJSONObject("from");
                if (jsonFrom.has("aliasId")) {
                    messageEntity.setFromAliasId(jsonFrom.getString("aliasId"));
                }

                if (jsonFrom.has("userId")) {
                    fromId = jsonFrom.getString("userId");
                    messageEntity.setFromUserId(fromId);
                }

                // Text messages use "fullname: text" as the ticker, e.g. fullname X and text hi
                // give "X: hi", while the content stays the bare text.
                if (TextUtils.equals(type, "text")) {
                    fromName = jsonFrom.getString("fullname");
                    content = jsonData.getString("text");
                    ticker = fromName + ": " + content;

                    messageEntity.setMessageId(jsonData.getString("messageId"));
                    messageEntity.setType("text");
                    messageEntity.setText(content);
                    // A missing textColor falls back to ColorParser.CHAT_BLACK.
                    if (jsonData.has("textColor")) {
                        messageEntity.setTextColor(jsonData.getString("textColor"));
                    } else {
                        messageEntity.setTextColor(ColorParser.CHAT_BLACK);
                    }
                    messageEntity.setFromUserId(fromId);
                    messageEntity.setFromUserName(fromName);

                    // The timestamp is the local time of receipt, not a time taken from the
                    // payload, and status 0 is set the same way in every chat message branch.
                    long time = System.currentTimeMillis();
                    messageEntity.setTimestamp(Util.parseFullTime(time));
                    messageEntity.setStatus(0);
                    messageEntity.setTopicId(topicEntityDb.getId());

                    // Messages with no sender id, or sent by the logged-in user (case ignored),
                    // get no notification line, but the entity is still inserted at the end of the
                    // method.
                    if (TextUtils.isEmpty(fromId) || fromId.equalsIgnoreCase(preferences.getUserId())) {
                        //do nothing
                    } else {
                        persistAndShowNotificationMessage(nextId, topicEntityDb, fromId, content, ticker);
                    }
                } else if (TextUtils.equals(type, "image")) {
                    fromName = jsonFrom.getString("fullname");
                    // Media types use one fixed sentence as both content and ticker, so the group
                    // or clan choice made later gives the same text.
                    content = String.format("%s sent an image", fromName);
                    ticker = String.format("%s sent an image", fromName);

                    messageEntity.setMessageId(jsonData.getString("messageId"));
                    messageEntity.setType("image");
                    messageEntity.setFromUserId(fromId);
                    messageEntity.setFromUserName(fromName);
                    // attachmentId, height, url and width are required here, and a missing one
                    // aborts the whole message with JSONException. Only thumb may be absent, in
                    // which case it is stored as empty.
                    messageEntity.setAttachmentId(jsonData.getString("attachmentId"));
                    messageEntity.setHeight(jsonData.getInt("height"));
                    if (jsonData.has("thumb")) {
                        messageEntity.setAttachmentThumb(jsonData.getString("thumb"));
                    } else {
                        messageEntity.setAttachmentThumb("");
                    }
                    messageEntity.setAttachmentUrl(jsonData.getString("url"));
                    messageEntity.setWidth(jsonData.getInt("width"));

                    long time = System.currentTimeMillis();
                    messageEntity.setTimestamp(Util.parseFullTime(time));
                    messageEntity.setStatus(0);
                    messageEntity.setTopicId(topicEntityDb.getId());

                    if (TextUtils.isEmpty(fromId) || fromId.equalsIgnoreCase(preferences.getUserId())) {
                        //do nothing
                    } else {
                        persistAndShowNotificationMessage(nextId, topicEntityDb, fromId, content, ticker);
                    }
                } else if (TextUtils.equals(type, "sticky")) {
                    fromName = jsonFrom.getString("fullname");
                    content = String.format("%s sent a sticker", fromName);
                    ticker = String.format("%s sent a sticker", fromName);

                    messageEntity.setMessageId(jsonData.getString("messageId"));
                    messageEntity.setFromUserId(fromId);
                    messageEntity.setFromUserName(fromName);
                    // The sticker id comes from the payload's emojiId key.
                    messageEntity.setStickerId(jsonData.getString("emojiId"));
                    messageEntity.setType("sticky");

                    long time = System.currentTimeMillis();
                    messageEntity.setTimestamp(Util.parseFullTime(time));
                    messageEntity.setStatus(0);
                    messageEntity.setTopicId(topicEntityDb.getId());

                    if (TextUtils.isEmpty(fromId) || fromId.equalsIgnoreCase(preferences.getUserId())) {
                        //do nothing
                    } else {
                        persistAndShowNotificationMessage(nextId, topicEntityDb, fromId, content, ticker);
                    }
                } else if (TextUtils.equals(type, "voice")) {
                    fromName = jsonFrom.getString("fullname");
                    content = String.format("%s sent a voice message", fromName);
                    ticker = String.format("%s sent a voice message", fromName);

                    messageEntity.setMessageId(jsonData.getString("messageId"));
                    messageEntity.setFromUserId(fromId);
                    messageEntity.setFromUserName(fromName);
                    messageEntity.setType("voice");
                    messageEntity.setAttachmentId(jsonData.getString("attachmentId"));
                    messageEntity.setAttachmentUrl(jsonData.getString("url"));
                    // length must be present and readable as a long, or the voice message is
                    // dropped.
                    messageEntity.setLength(jsonData.getLong("length"));

                    long time = System.currentTimeMillis();
                    messageEntity.setTimestamp(Util.parseFullTime(time));
                    messageEntity.setStatus(0);
                    messageEntity.setTopicId(topicEntityDb.getId());

                    if (TextUtils.isEmpty(fromId) || fromId.equalsIgnoreCase(preferences.getUserId())) {
                        //do nothing
                    } else {
                        persistAndShowNotificationMessage(nextId, topicEntityDb, fromId, content, ticker);
                    }
                } else if (TextUtils.equals(type, "add_user")) {
                    // If the added user is the current user, the client is told to subscribe to
                    // the topic's pathSub and no entity field is set, so messageId stays null and
                    // nothing is inserted. Another user's join is stored as a message of type
                    // add_user.
                    String userId = jsonData.getString("userId");

                    if (TextUtils.equals(userId, preferences.getUserId())) {
                        sendMessage(ChatService.MQTT_SUBSCRIBE, topicEntity.getPathSub(), null, null);
                    } else {
                        messageEntity.setText(jsonData.getString("text"));
                        messageEntity.setType(type);
                        messageEntity.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
                        messageEntity.setTopicId(topicEntityDb.getId());
                        if (jsonData.has("messageId")) {
                            messageEntity.setMessageId(jsonData.getString("messageId"));
                        } else {
                            messageEntity.setMessageId("");
                        }
                    }
                } else if (TextUtils.equals(type, "kick_user")) {
                    String userId = jsonData.getString("userId");

                    if (TextUtils.equals(userId, preferences.getUserId())) {
                        // When the current user is the one kicked, the unsubscribe broadcast
                        // carries both pathSub and the topic id. As with add_user, nothing is
                        // inserted in that case.
                        sendMessage(ChatService.MQTT_UNSUBSCRIBE, topicEntity.getPathSub(), topicEntity.getTopicId(), null);
                    } else {
                        messageEntity.setText(jsonData.getString("text"));
                        messageEntity.setType(type);
                        messageEntity.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
                        messageEntity.setTopicId(topicEntityDb.getId());
                        if (jsonData.has("messageId")) {
                            messageEntity.setMessageId(jsonData.getString("messageId"));
                        } else {
                            messageEntity.setMessageId("");
                        }
                    }
                }

                // Inserts only when a messageId was set and no stored message already has it, so a
                // repeated push does not create a second row.
                if (messageEntity.getMessageId() != null && !conversationManager.checkMessageExists(messageEntity.getMessageId())) {
                    messageEntityDao.insert(messageEntity);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lookup failures are only printed. The push that triggered the lookup is neither retried nor
     * stored.
     */
    private Response.ErrorListener getTopicInfoError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }

    private void persistAndShowNotificationMessage(long nextId, TopicEntity topicEntity, String userId, String content, String ticker) {
        // Nothing is stored or shown while Util.checkAppInstalled reports the "com.appota.torderio"
        // package, or while this topic is the current active topic.
        if (!Util.checkAppInstalled(context, "com.appota.torderio")) {
            if (!TextUtils.equals(topicEntity.getTopicId(), preferences.getCurrentActiveTopic())) {
                NotificationMessage notificationMessage = new NotificationMessage();
                // Group and clan topics store the ticker so that the sender's name appears in the
                // line. Other topics store the bare content.
                notificationMessage.setMessage(topicEntity.getType().equalsIgnoreCase("group") ||
                        topicEntity.getType().equalsIgnoreCase("clan") ? ticker : content);
                notificationMessage.setNotificationId(nextId);
                daoManager.getNotificationMessageDao().insertOrReplace(notificationMessage);

                // The line is stored even when the topic's notification flag is off. Only the
                // posting of a system notification depends on that flag.
                if (topicEntity.getNotification()) {
                    showChatNotifications(nextId, userId, topicEntity);
                }
            }
        }
    }

    /**
     * Runs three chained steps: the topic image is loaded off the main thread, the topic's stored
     * notification lines are read on a background thread, and the inbox notification is posted on
     * the UI thread. The Capture holds the bitmap from the first step until the last.
     */
    private void showChatNotifications(final long notificationId, String fromId, final TopicEntity topicEntity) {
        final String topicID = topicEntity.getTopicId();

        final Capture<Bitmap> bitmap = new Capture<>();
        if (!TextUtils.equals(fromId, preferences.getUserId())) {
            Task.callInBackground(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    return getBitmapFromUrl(topicEntity.getImage());
                }
            }).continueWithTask(new Continuation<Bitmap, Task<List<NotificationMessage>>>() {
                @Override
                public Task<List<NotificationMessage>> then(Task<Bitmap> task) throws Exception {
                    bitmap.set(task.getResult());
                    return getNotificationMessagesTask(topicID);
                }
            }).onSuccess(new Continuation<List<NotificationMessage>, Object>() {
                @Override
                public Object then(Task<List<NotificationMessage>> task) throws Exception {
                    notificationManager.showBigStyleNotification(notificationId, topicID, topicEntity.getName(), task.getResult(), bitmap.get());
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Reads the messages linked to the topic's Notification row, which processChatNotifications
     * creates before any notification is shown.
     */
    private Task<List<NotificationMessage>> getNotificationMessagesTask(final String topicID) {
        return Task.callInBackground(new Callable<List<NotificationMessage>>() {
            @Override
            public List<NotificationMessage> call() throws Exception {
                Notification notification = daoManager.getNotificationByTopicId(topicID);
                return notification.getMessages();
            }
        });
    }

    private Bitmap getBitmapFromUrl(String url) throws IOException, NoSuchAlgorithmException {
        // The URL-safe Base64 of the URL's SHA-1 is the cache file name (one short line, no slash),
        // so each image is downloaded once and later read from storage.
        String name = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(url.getBytes()),
                Base64.URL_SAFE | Base64.NO_WRAP);
        File f = StorageUtil.getFile(context, name);
        // A null from StorageUtil.getFile counts as a cache miss. The image is then downloaded
        // with 10-second connect and read timeouts, following redirects, and written under the
        // hashed name in StorageUtil.APP_FOLDER before it is decoded.
        if (f == null) {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            f = new File(StorageUtil.APP_FOLDER, name);
            OutputStream os = new FileOutputStream(f);
            StorageUtil.copyStream(is, os);
            os.close();
            return decodeFile(f);
        } else {
            return decodeFile(f);
        }
    }

    /**
     * Decodes in two passes: the first reads only the bounds, and the second decodes the pixels at
     * a power-of-two sample size chosen so that neither side drops below 100 pixels. Returns null
     * when the file cannot be opened.
     */
    private Bitmap decodeFile(File f) {
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            // find the correct scale value. it should be the power of 2.
            final int REQUIRED_SIZE = 100;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Example: 800x600 halves to 400x300 (scale 2) and then to 200x150 (scale 4). The next
            // halving would make the height 75, so the loop stops and decodes at about 200x150. An
            // image with a side under 200 keeps scale 1.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE
                        || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Broadcasts to ChatService.MESSAGE_RECEIVER_ACTION with the keys msgtype and arg1 to arg3.
     * Arguments passed as null are put as null extras.
     */
    private void sendMessage(int msgType, String arg1, String arg2, String arg3) {
        Intent mIntent = new Intent(ChatService.MESSAGE_RECEIVER_ACTION);

        Bundle mBundle = new Bundle();
        mBundle.putInt("msgtype", msgType);
        mBundle.putString("arg1", arg1);
        mBundle.putString("arg2", arg2);
        mBundle.putString("arg3", arg3);

        mIntent.putExtras(mBundle);
        context.sendBroadcast(mIntent);
    }
}
