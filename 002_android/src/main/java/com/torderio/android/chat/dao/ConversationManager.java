/*
 * Keeps a local greenDAO cache of chat topics, topic members, messages and sticker packs, and
 * converts between database rows and the app's message model objects. One lazily created instance
 * holds the DAOs taken from DaoManager. Topics are looked up by their server topic id string,
 * while user, message and sticker rows point to their parent by its numeric row id. Messages are
 * mapped by a type string, "text", "image", "sticky", "voice", "add_user" or "kick_user", both
 * when saving and when rebuilding history. syncMessages uses Bolts tasks to reload recent server
 * messages for the newest topics, and two static helpers build preview and "seen by" strings.
 */
package com.torderio.android.chat.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.Query;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Alias;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerDao;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.StickerPackDao;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.TopicEntityDao;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.UserEntityDao;
import com.torderio.android.chat.model.VoiceMessage;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.client.utils.URIBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the Bolts task chains started by syncMessages, every method does its database work on
 * the calling thread.
 */
public class ConversationManager {
    /**
     * Log tag for the background sync steps.
     */
    private final static String TAG = ConversationManager.class
            .getSimpleName();
    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully constructed
     * instance.
     */
    private static volatile ConversationManager defaultInstance;
    /**
     * Holds the Context from the first getInstance call for the life of the singleton. Contexts
     * passed by later calls are ignored.
     */
    private Context context;

    /**
     * Supplies the access token that goes into every history request built during sync.
     */
    private TordeRioPreferences preferences;
    private TopicEntityDao topicEntityDao;
    private MessageEntityDao messageEntityDao;
    private UserEntityDao userEntityDao;
    private StickerPackDao stickerPackDao;
    private StickerDao stickerDao;

    /**
     * Uses double-checked locking. The first null check skips the lock once the instance exists.
     * The second check, inside the lock, stops two threads that both saw null from each building
     * an instance. Only the first caller's context is used.
     */
    public static ConversationManager getInstance(Context context) {
        if (ConversationManager.defaultInstance == null) {
            synchronized (ConversationManager.class) {
                if (ConversationManager.defaultInstance == null) {
                    ConversationManager.defaultInstance = new ConversationManager(
                            context);
                }
            }
        }
        return ConversationManager.defaultInstance;
    }

    private ConversationManager(Context context) {
        this.context = context;

        if (preferences == null) {
            // The preferences singleton is initialised with this context before any request can
            // read the access token from it.
            preferences = TordeRioPreferences.getInstance().init(context);
        }

        // The DAO fields must be set here, because every other method uses them without a null
        // check.
        initDao();
    }

    /**
     * Fetches the five DAOs once from DaoManager and caches them in fields, so later calls do not
     * go back through DaoManager.
     */
    private void initDao() {
        DaoManager daoManager = DaoManager.getInstance(context);

        topicEntityDao = daoManager.getTopicEntityDao();
        messageEntityDao = daoManager.getMessageEntityDao();
        userEntityDao = daoManager.getUserEntityDao();
        stickerPackDao = daoManager.getStickerPackDao();
        stickerDao = daoManager.getStickerDao();
    }

    /**
     * Links each user to the topic's local row and inserts it. If no cached topic has this server
     * id, nothing is saved. Users already stored for the topic are not checked for, so they get no
     * special handling.
     */
    public void saveTopicUserList(final String topicId,
                                  List<UserEntity> userList) {
        TopicEntity topicEntity = getTopicEntityById(topicId);

        if (topicEntity != null) {
            for (UserEntity user : userList) {
                // The row id, not the server topic id string, is what user rows use to refer to
                // their topic.
                user.setTopicId(topicEntity.getId());
                userEntityDao.insert(user);
            }
        }
    }

    /**
     * Matches the user by user id and by the topic's row id. A missing topic or a missing
     * membership row leaves the table unchanged.
     */
    public void removeUser(final UserEntity user, final String topicId) {
        final TopicEntity topicEntity = getTopicEntityById(topicId);

        if (topicEntity != null) {
            // The user's row in this topic is deleted; rows of the user in other topics stay.
            final UserEntity userEntity = userEntityDao.queryBuilder()
                    .where(UserEntityDao.Properties.UserId.eq(user.getUserId()),
                            UserEntityDao.Properties.TopicId.eq(topicEntity.getId())).limit(1).unique();
            if (userEntity != null) {
                userEntityDao.delete(userEntity);
            }
        }
    }

    /**
     * Returns every user row linked to the topic. If the topic is not cached, it returns a new
     * empty list, so callers never receive null.
     */
    public List<UserEntity> getTopicUserList(final String topicId) {
        TopicEntity topicEntity = getTopicEntityById(topicId);

        if (topicEntity != null) {
            return userEntityDao
                    .queryBuilder()
                    .where(UserEntityDao.Properties.TopicId
                            .eq(topicEntity.getId())).list();
        }
        return new ArrayList<UserEntity>();
    }

    /**
     * Returns the server id of the newest message in the topic that has status 0 and a non-empty
     * id. "Newest" is judged by MessageComparator on timestamps. For example, with two such rows
     * at times 100 and 200, the id of the row at 200 is returned. It returns an empty string when
     * the topic is unknown or no row qualifies, and getLatestMessagesAndNotify treats that empty
     * string as "no after-request".
     */
    public String getAfterMessageId(final String topicId) {
        final TopicEntity topicEntity = getTopicEntityById(topicId);

        if (topicEntity != null) {
            LazyList<MessageEntity> messageEntities = messageEntityDao
                    .queryBuilder()
                    .where(MessageEntityDao.Properties.TopicId
                                    .eq(topicEntity.getId()),
                            MessageEntityDao.Properties.Status.eq(0),
                            MessageEntityDao.Properties.MessageId.notEq(""))
                    .listLazy();

            if (messageEntities.size() > 0) {
                // With equal timestamps the comparator returns -1, so Collections.max keeps the
                // earlier candidate. Among ties, the first row in list order wins.
                MessageEntity messageEntity = Collections.max(messageEntities, new MessageComparator());
                return messageEntity.getMessageId();
            }
            messageEntities.close();
        }
        return "";
    }

    /**
     * Returns one page of up to 20 cached messages, rebuilt as model objects. The topic id must
     * belong to a cached topic. Pages count back from the newest: offset 0 gives the 20 newest,
     * offset 20 the next 20 older, and so on.
     */
    public List<Message> getCachedChatHistory(final String topicId,
                                              final int offset) {

        final List<Message> messages = new ArrayList<>();
        final TopicEntity topicEntity = getTopicEntityById(topicId);

        // Sorting newest first before applying offset and limit makes each page a contiguous slice
        // going back in time. For example, with 45 rows, offset 40 returns the 5 oldest.
        LazyList<MessageEntity> messageEntities = messageEntityDao
                .queryBuilder()
                .where(MessageEntityDao.Properties.TopicId.eq(topicEntity
                        .getId()))
                .orderDesc(MessageEntityDao.Properties.Timestamp)
                .offset(offset).limit(20).listLazy();

        if (messageEntities.size() > 0) {

            // newest-first query, so walk backwards to return oldest first
            for (int i = messageEntities.size() - 1; i >= 0; i--) {

                MessageEntity messageEntity = messageEntities.get(i);

                final String type = messageEntity.getType();

                // Types are compared ignoring case, so a stored "TEXT" row is also rebuilt as a
                // TextMessage.
                if (type.equalsIgnoreCase("text")) {
                    TextMessage textMessage = new TextMessage();
                    textMessage.setText(messageEntity.getText());

                    // A null stored colour falls back to ColorParser.CHAT_BLACK. Any non-null
                    // stored value is passed through as it is.
                    if (messageEntity.getTextColor() == null
                            && TextUtils.isEmpty(messageEntity.getTextColor())) {
                        textMessage.setTextColor(ColorParser.CHAT_BLACK);
                    } else {
                        textMessage.setTextColor(messageEntity.getTextColor());
                    }
                    textMessage.setFromUserId(messageEntity.getFromUserId());
                    textMessage.setFromAliasId(messageEntity.getFromAliasId());
                    textMessage.setFromUserName(messageEntity.getFromUserName());
                    textMessage.setType("text");
                    textMessage.setTimestamp(messageEntity.getTimestamp());
                    textMessage.setStatus(messageEntity.getStatus());
                    textMessage.setMessageId(messageEntity.getMessageId());
                    messages.add(textMessage);

                } else if (type.equalsIgnoreCase("image")) {
                    ImageMessage imageMessage = new ImageMessage();
                    imageMessage.setFromUserId(messageEntity.getFromUserId());
                    imageMessage.setFromAliasId(messageEntity.getFromAliasId());
                    imageMessage
                            .setFromUserName(messageEntity.getFromUserName());
                    imageMessage.setAttachmentId(messageEntity
                            .getAttachmentId());
                    imageMessage.setHeight(messageEntity.getHeight());
                    // The attachmentThumb column holds the image's local file path.
                    // updateImageMessage writes that path there.
                    imageMessage.setLocalPath(messageEntity
                            .getAttachmentThumb());
                    imageMessage.setUrl(messageEntity.getAttachmentUrl());
                    imageMessage.setWidth(messageEntity.getWidth());
                    imageMessage.setType("image");
                    imageMessage.setMessageId(messageEntity.getMessageId());
                    imageMessage.setTimestamp(messageEntity.getTimestamp());
                    imageMessage.setStatus(messageEntity.getStatus());

                    messages.add(imageMessage);

                } else if (type.equalsIgnoreCase("sticky")) {
                    final StickerMessage stickerMessage = new StickerMessage();
                    stickerMessage.setFromUserId(messageEntity.getFromUserId());
                    stickerMessage
                            .setFromAliasId(messageEntity.getFromAliasId());
                    stickerMessage
                            .setFromUserName(messageEntity.getFromUserName());
                    // Only the sticker id is restored. The stored row has no other sticker data to
                    // copy.
                    stickerMessage.setStickerId(messageEntity.getStickerId());
                    stickerMessage.setType("sticky");
                    stickerMessage.setTimestamp(messageEntity.getTimestamp());
                    stickerMessage.setStatus(messageEntity.getStatus());
                    stickerMessage.setMessageId(messageEntity.getMessageId());
                    messages.add(stickerMessage);

                } else if (type.equalsIgnoreCase("voice")) {
                    final VoiceMessage voiceMessage = new VoiceMessage();
                    voiceMessage.setFromUserId(messageEntity.getFromUserId());
                    voiceMessage
                            .setFromAliasId(messageEntity.getFromAliasId());
                    voiceMessage
                            .setFromUserName(messageEntity.getFromUserName());
                    voiceMessage.setAttachmentId(messageEntity
                            .getAttachmentId());
                    voiceMessage.setUrl(messageEntity.getAttachmentUrl());
                    // Length is copied only for voice rows. Other message types leave it unset.
                    voiceMessage.setLength(messageEntity.getLength());
                    voiceMessage.setType("voice");
                    voiceMessage.setMessageId(messageEntity.getMessageId());
                    voiceMessage.setTimestamp(messageEntity.getTimestamp());
                    voiceMessage.setStatus(messageEntity.getStatus());
                    messages.add(voiceMessage);

                } else if (type.equalsIgnoreCase("add_user") || type.equalsIgnoreCase("kick_user")) {
                    // Membership events are rebuilt with text, type, timestamp and id only. The
                    // sender is not restored. A type that matches none of these branches is left
                    // out of the result.
                    final TextMessage textMessage = new TextMessage();
                    textMessage.setText(messageEntity.getText());
                    textMessage.setType(type);
                    textMessage.setTimestamp(messageEntity.getTimestamp());
                    if (messageEntity.getMessageId() != null) {
                        textMessage.setMessageId(messageEntity.getMessageId());
                    }
                    messages.add(textMessage);
                }
            }
        }
        // Closing the lazy list releases the database cursor it keeps open while elements are
        // read.
        messageEntities.close();
        return messages;
    }


    /**
     * Builds preview text from a received message payload. For "text" it returns the text itself.
     * For "image", "voice" and "sticky" it returns a sentence naming the sender from
     * from.fullname; for example, type "image" with fullname "Guest" gives "Guest sent an image".
     * Any other type returns an empty string.
     */
    public static String getLastReceivedMessage(final Context context, final JSONObject data) {
        String lastMessage = "";
        try {
            final String messageType = data.getString("type");

            if (TextUtils.equals(messageType, "text")) {
                lastMessage = data.getString("text");
            } else if (TextUtils.equals(messageType, "image")) {
                final JSONObject from = data.getJSONObject("from");
                final String userName = from.getString("fullname");
                lastMessage = String.format("%s sent an image", userName);
            } else if (TextUtils.equals(messageType, "voice")) {
                final JSONObject from = data.getJSONObject("from");
                final String userName = from.getString("fullname");
                lastMessage = String.format("%s sent a voice message",
                        userName);
            } else if (TextUtils.equals(messageType, "sticky")) {
                final JSONObject from = data.getJSONObject("from");
                final String userName = from.getString("fullname");
                lastMessage = String.format("%s sent a sticker", userName);
            } else if (TextUtils.equals(messageType, "add_user")) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lastMessage;
    }

    /**
     * Inserts a copy of the topic only when no row has its server id, then returns the stored row,
     * either new or existing. An existing row is returned as it is and is not updated with the new
     * values.
     */
    public TopicEntity addTopicToDB(TopicEntity topic) {
        TopicEntity topicEntity;

        if (!checkTopicExists(topic.getTopicId())) {
            topicEntity = new TopicEntity();
            topicEntity.setTopicId(topic.getTopicId());
            topicEntity.setName(topic.getName());
            topicEntity.setImage(topic.getImage());
            topicEntity.setType(topic.getType());
            topicEntity.setNotification(topic.getNotification());

            // Optional fields are copied only when present, so null values leave the new row's
            // columns at their defaults.
            if (topic.getPathSub() != null) {
                topicEntity.setPathSub(topic.getPathSub());
            }
            if (topic.getPathPub() != null) {
                topicEntity.setPathPub(topic.getPathPub());
            }

            if (topic.getCreatorId() != null) {
                topicEntity.setCreatorId(topic.getCreatorId());
            }

            if (topic.getCreatorName() != null) {
                topicEntity.setCreatorName(topic.getCreatorName());
            }

            if (topic.getCreatorAvatar() != null) {
                topicEntity.setCreatorAvatar(topic.getCreatorAvatar());
            }

            // Game package name and icon are copied only when a game id is present.
            if (topic.getGameId() != null) {
                topicEntity.setGameId(topic.getGameId());
                topicEntity.setGamePackageName(topic.getGamePackageName());
                topicEntity.setGameIcon(topic.getGameIcon());
                topicEntity.setGameName(topic.getName());
            }

            // Alias name and avatar go with the alias id. Without an alias id, none of the three
            // is set.
            if (topic.getAliasId() != null) {
                topicEntity.setAliasId(topic.getAliasId());
                topicEntity.setAliasName(topic.getAliasName());
                topicEntity.setAliasAvatar(topic.getAliasAvatar());
            }

            topicEntityDao.insert(topicEntity);
        } else {
            topicEntity = getTopicEntityById(topic.getTopicId());
        }

        return topicEntity;
    }

    /**
     * Loads all rows with this server topic id and reports whether there is at least one.
     */
    public boolean checkTopicExists(final String topicId) {
        Query query = topicEntityDao.queryBuilder()
                .where(TopicEntityDao.Properties.TopicId.eq(topicId)).build();

        List list = query.list();

        return list.size() == 0 ? false : true;
    }

    /**
     * Sets the status of the row with this server message id and saves it. If no row matches,
     * nothing happens.
     */
    public void updateMessage(final String messageId, final int status) {
        MessageEntity messageEntity = getMessageEntityById(messageId);

        if (messageEntity != null) {
            messageEntity.setStatus(status);
            messageEntityDao.update(messageEntity);
        }
    }

    /**
     * Copies status, attachment id and size from the model object onto the stored row with the
     * same server id. If no row matches, nothing happens.
     */
    public void updateImageMessage(final ImageMessage message) {
        MessageEntity messageEntity = getMessageEntityById(message
                .getMessageId());

        if (messageEntity != null) {
            messageEntity.setStatus(message.getStatus());

            // A null URL keeps the URL already stored, so an upload that has not returned a URL
            // does not erase one.
            if (message.getUrl() != null) {
                messageEntity.setAttachmentUrl(message.getUrl());
            }
            if (message.getLocalPath() != null) {
                messageEntity.setAttachmentThumb(message.getLocalPath());
            }

            messageEntity.setAttachmentId(message.getAttachmentId());
            messageEntity.setAttachmentThumb(message.getLocalPath());
            messageEntity.setWidth(message.getWidth());
            messageEntity.setHeight(message.getHeight());

            messageEntityDao.update(messageEntity);
        }
    }

    /**
     * Unlike updateImageMessage, URL and attachment id are copied even when null. A null value
     * therefore clears the stored one.
     */
    public void updateVoiceMessage(final VoiceMessage message) {
        MessageEntity messageEntity = getMessageEntityById(message
                .getMessageId());

        if (messageEntity != null) {
            messageEntity.setStatus(message.getStatus());
            messageEntity.setAttachmentUrl(message.getUrl());
            messageEntity.setAttachmentId(message.getAttachmentId());

            messageEntityDao.update(messageEntity);
        }
    }

    /**
     * Deletes the first row with this server message id. If no row matches, nothing happens.
     */
    public void deleteMessage(final String messageId) {
        MessageEntity messageEntity = getMessageEntityById(messageId);

        if (messageEntity != null) {
            messageEntityDao.delete(messageEntity);
        }
    }

    /**
     * Turns a server topic id into its cached row, or null. Most methods call this first to get
     * the row id that child rows reference. If several rows share an id, the first one listed is
     * returned.
     */
    public TopicEntity getTopicEntityById(final String topicId) {
        Query query = topicEntityDao.queryBuilder()
                .where(TopicEntityDao.Properties.TopicId.eq(topicId)).build();

        List<TopicEntity> result = query.list();

        if (result.size() > 0) {
            return result.get(0);
        }

        return null;
    }

    /**
     * Runs the same query and returns the same result as getTopicEntityById.
     */
    public TopicEntity getTopicById(final String topicId) {
        Query query = topicEntityDao.queryBuilder()
                .where(TopicEntityDao.Properties.TopicId.eq(topicId)).build();

        List<TopicEntity> result = query.list();

        if (result.size() > 0) {
            return result.get(0);
        }

        return null;
    }

    /**
     * Returns the first message row with this server id, or null. Membership events stored without
     * an id all have an empty string, so a lookup with "" matches any of them.
     */
    public MessageEntity getMessageEntityById(final String messageId) {
        final Query query = messageEntityDao.queryBuilder()
                .where(MessageEntityDao.Properties.MessageId.eq(messageId))
                .build();

        List<MessageEntity> result = query.list();

        if (result.size() > 0) {
            return result.get(0);
        }

        return null;
    }

    /**
     * Matches on user id alone, across all topics. For a user stored in several topics, the first
     * row listed is returned.
     */
    public UserEntity getUserEntityById(final String userId) {
        final Query query = userEntityDao.queryBuilder()
                .where(UserEntityDao.Properties.UserId.eq(userId))
                .build();

        List<UserEntity> result = query.list();

        if (result.size() > 0) {
            return result.get(0);
        }

        return null;
    }

    /**
     * Inserts the pack as given. Its row id is what saveStickers and getAllStickers use to link
     * stickers to it.
     */
    public void saveStickerPack(final StickerPack stickerPack) {
        stickerPackDao.insert(stickerPack);
    }

    /**
     * Inserts each pack in list order. An empty list inserts nothing.
     */
    public void saveStickerPacks(final List<StickerPack> stickerPacks) {
        for (StickerPack stickerPack : stickerPacks) {
            stickerPackDao.insert(stickerPack);
        }
    }

    /**
     * Links each sticker to the pack's local row id and inserts it. The pack with this server id
     * must already be saved, for example through saveStickerPack, before this is called.
     */
    public void saveStickers(final List<Sticker> stickers, final String stickerPackId) {
        final StickerPack stickerPack = getStickerPackById(stickerPackId);

        for (Sticker sticker : stickers) {
            sticker.setStickerPackId(stickerPack.getId());
            stickerDao.insert(sticker);
        }
    }

    public StickerPack getStickerPackById(final String stickerPackId) {
        Query query = stickerPackDao.queryBuilder()
                .where(StickerPackDao.Properties.StickerPackId.eq(stickerPackId)).build();

        List<StickerPack> result = query.list();

        if (result.size() > 0) {
            return result.get(0);
        }

        return null;
    }

    /**
     * Loads every pack and every sticker in two queries, then attaches to each pack the stickers
     * whose pack row id equals the pack's id. For example, packs with ids 1 and 2 and stickers
     * pointing at 1, 1 and 2 give pack 1 two stickers and pack 2 one. Stickers that match no pack
     * are not returned. Each pack is compared with every sticker.
     */
    public List<StickerPack> getAllStickers() {
        Query query = stickerPackDao.queryBuilder().build();
        List<StickerPack> stickerPacks = query.list();

        query = stickerDao.queryBuilder().build();
        List<Sticker> stickers = query.list();

        for (StickerPack stickerPack : stickerPacks) {
            // A fresh list is built for every pack, so a pack with no stickers gets an empty list.
            List<Sticker> stickerList = new ArrayList<>();

            for (Sticker sticker : stickers) {
                if (stickerPack.getId().longValue() == sticker.getStickerPackId()) {
                    stickerList.add(sticker);
                }
            }

            stickerPack.setStickers(stickerList);
        }

        return stickerPacks;
    }

    /**
     * Orders message rows by time, converting each timestamp with Util.getFullUnixTime before
     * comparing.
     */
    private class MessageComparator implements Comparator<MessageEntity> {

        @Override
        public int compare(MessageEntity lhs, MessageEntity rhs) {

            final long time1 = Util.getFullUnixTime(lhs.getTimestamp());
            final long time2 = Util.getFullUnixTime(rhs.getTimestamp());

            // Returns 1 only when lhs is strictly later. Equal times give -1, which decides how
            // ties fall in getAfterMessageId.
            return time1 > time2 ? 1 : -1;
        }

    }

    /**
     * True when any row has this server message id. Because of how lookups work, an empty string
     * matches any stored membership event.
     */
    public boolean checkMessageExists(final String messageId) {
        final MessageEntity messageEntity = getMessageEntityById(messageId);

        return messageEntity != null;
    }

    /**
     * Stores one message under the topic's row id with the given status. The message's class must
     * match its type string, because each branch casts to the matching model class. "add_user" and
     * "kick_user" messages must be TextMessage instances.
     */
    public void addMessageToDB(final Message message, final int status, final String topicId) {
        final TopicEntity topicEntity = getTopicEntityById(topicId);

        // Nothing is saved when the topic is not cached, because there would be no row id to link
        // the message to.
        if (topicEntity == null) return;
        // Skips a message whose server id is already stored, so the same message is never saved
        // twice.
        if (checkMessageExists(message.getMessageId())) return;

        final String msgType = message.getType();
        MessageEntity messageEntity = null;

        if (msgType.equalsIgnoreCase("text")) {
            final TextMessage textMessage = (TextMessage) message;
            messageEntity = new MessageEntity();
            messageEntity.setType(msgType);
            messageEntity.setText(textMessage.getText());
            messageEntity.setTextColor(textMessage.getTextColor());
            messageEntity.setFromUserId(textMessage.getFromUserId());
            messageEntity.setFromAliasId(textMessage.getFromAliasId());
            messageEntity.setFromUserName(textMessage.getFromUserName());
            messageEntity.setMessageId(textMessage.getMessageId());
            messageEntity.setTimestamp(textMessage.getTimestamp());
            messageEntity.setTopicId(topicEntity.getId());
            messageEntity.setStatus(status);
        } else if (msgType.equalsIgnoreCase("image")) {
            final ImageMessage imageMessage = (ImageMessage) message;
            messageEntity = new MessageEntity();
            messageEntity.setType(msgType);
            messageEntity.setFromUserId(imageMessage.getFromUserId());
            messageEntity.setFromAliasId(imageMessage.getFromAliasId());
            messageEntity.setFromUserName(imageMessage.getFromUserName());
            messageEntity.setMessageId(imageMessage.getMessageId());
            messageEntity.setTimestamp(imageMessage.getTimestamp());
            messageEntity.setWidth(imageMessage.getWidth());
            messageEntity.setHeight(imageMessage.getHeight());
            // The attachment id and local path are not stored here. updateImageMessage fills them
            // in on the same row later.
            messageEntity.setAttachmentUrl(imageMessage.getUrl());
            messageEntity.setTopicId(topicEntity.getId());
            messageEntity.setStatus(status);
        } else if (msgType.equalsIgnoreCase("sticky")) {
            final StickerMessage stickerMessage = (StickerMessage) message;
            messageEntity = new MessageEntity();
            messageEntity.setType(msgType);
            messageEntity.setFromUserId(stickerMessage.getFromUserId());
            messageEntity.setFromAliasId(stickerMessage.getFromAliasId());
            messageEntity.setFromUserName(stickerMessage.getFromUserName());
            messageEntity.setMessageId(stickerMessage.getMessageId());
            messageEntity.setTimestamp(stickerMessage.getTimestamp());
            messageEntity.setStickerId(stickerMessage.getStickerId());
            messageEntity.setTopicId(topicEntity.getId());
            messageEntity.setStatus(status);
        } else if (msgType.equalsIgnoreCase("voice")) {
            final VoiceMessage voiceMessage = (VoiceMessage) message;
            messageEntity = new MessageEntity();
            messageEntity.setType(msgType);
            messageEntity.setFromUserId(voiceMessage.getFromUserId());
            messageEntity.setFromAliasId(voiceMessage.getFromAliasId());
            messageEntity.setFromUserName(voiceMessage.getFromUserName());
            messageEntity.setMessageId(voiceMessage.getMessageId());
            messageEntity.setTimestamp(voiceMessage.getTimestamp());
            messageEntity.setLength(voiceMessage.getLength());
            messageEntity.setAttachmentUrl(voiceMessage.getUrl());
            messageEntity.setTopicId(topicEntity.getId());
            messageEntity.setStatus(status);
        } else if (msgType.equalsIgnoreCase("add_user") ||
                msgType.equalsIgnoreCase("kick_user")) {
            // Membership events keep only sender, text, time and id. A missing id is stored as an
            // empty string, and getAfterMessageId leaves such rows out.
            final TextMessage textMessage = (TextMessage) message;
            messageEntity = new MessageEntity();
            messageEntity.setType(msgType);
            messageEntity.setFromUserId(textMessage.getFromUserId());
            messageEntity.setText(textMessage.getText());
            messageEntity.setTimestamp(textMessage.getTimestamp());
            messageEntity.setTopicId(topicEntity.getId());

            if (textMessage.getMessageId() != null) {
                messageEntity.setMessageId(textMessage.getMessageId());
            } else {
                messageEntity.setMessageId("");
            }

            // The status argument is ignored for membership events. They always get 0, the status
            // that the sync step deletes and reloads.
            messageEntity.setStatus(0);
        }

        messageEntityDao.insert(messageEntity);
    }

    /**
     * Exposes the message DAO so callers can run queries this class does not provide.
     */
    public MessageEntityDao getMessageEntityDao() {
        return messageEntityDao;
    }

    /**
     * Exposes the sticker pack DAO for direct queries.
     */
    public StickerPackDao getStickerPackDao() {
        return stickerPackDao;
    }

    /**
     * Reads the ten topics with the latest Time in the background, then starts a per-topic refresh
     * for each of them. It returns at once and gives the caller no task to wait on.
     */
    public void syncMessages() {
        Task.callInBackground(new Callable<List<TopicEntity>>() {

            @Override
            public List<TopicEntity> call() throws Exception {
                Log.d(TAG, "getAllTopics");
                // Ordering descending by Time before limiting to 10 picks the most recent topics.
                // Older topics are not synced by this call.
                return topicEntityDao.queryBuilder().offset(0).limit(10).orderDesc(TopicEntityDao.Properties.Time).build().list();
            }
        }).continueWithTask(new Continuation<List<TopicEntity>, Task<Void>>() {

            @Override
            public Task<Void> then(Task<List<TopicEntity>> t) throws Exception {

                // An already completed task is the head of the chain. The first topic's
                // continuation therefore starts at once, and each later one waits for the task
                // returned by the previous one.
                Task<Void> task = Task.forResult(null);

                Log.d(TAG, "prepare sync");

                // chain the topics so they are synced one after another
                final List<TopicEntity> topicEntities = t.getResult();
                for (final TopicEntity topicEntity : topicEntities) {
                    task = task.continueWithTask(new Continuation<Void, Task<Void>>() {
                        @Override
                        public Task<Void> then(Task<Void> task) throws Exception {
                            return getLatestMessagesAndNotify(topicEntity);
                        }
                    });
                }

                return null;
            }
        });
    }

    /**
     * Refreshes one topic in three steps. First, if the topic has a newest delivered message id,
     * it requests the messages after it. Next, it deletes the topic's status-0 rows. Last, it
     * calls getLatestMessages. The returned task completes once getLatestMessages has started, not
     * when its request finishes.
     */
    private Task<Void> getLatestMessagesAndNotify(final TopicEntity topic) {
        return Task.callInBackground(new Callable<String>() {

            @Override
            public String call() throws Exception {

                Log.d(TAG, "get all latest message");

                // An empty result means the topic has no delivered message with a server id, and
                // the request is skipped.
                final String lastMessageIdInDB = getAfterMessageId(topic.getTopicId());

                if (!TextUtils.isEmpty(lastMessageIdInDB)) {
                    // The topic id, access token and language "en" are put into the history
                    // endpoint by positional format arguments.
                    String endpoint = String.format("https://chat-api.example/chat/%1$s/history?access_token=%2$s&lang=%3$s&version=1.0", topic.getTopicId(), preferences.getAccessToken(), "en");
                    // Adding limit and after through URIBuilder encodes the message id as a query
                    // parameter. The string is not joined in by hand.
                    final URIBuilder uriBuilder = new URIBuilder(endpoint);
                    // Asks for up to 101 messages after the given id.
                    uriBuilder.addParameter("limit", "101");
                    uriBuilder.addParameter("after", lastMessageIdInDB);

                    endpoint = uriBuilder.build().toString();

                    return TordeRioWS.httpRequest(endpoint);
                } else {
                    return null;
                }
            }
        }).continueWithTask(new Continuation<String, Task<Void>>() {

            @Override
            public Task<Void> then(Task<String> task) throws Exception {
                Log.d(TAG, "delete topic messages");

                // drop the topic's cached server messages before reloading them; rows still
                // sending (status 1) or failed (status 2) are not on the server and stay
                final List<MessageEntity> messageEntities = messageEntityDao.queryBuilder()
                        .where(MessageEntityDao.Properties.TopicId.eq(topic.getId()),
                                MessageEntityDao.Properties.Status.eq(0)).list();

                for (final MessageEntity messageEntity : messageEntities) {
                    messageEntityDao.delete(messageEntity);
                }

                return null;
            }
        }).continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> t) throws Exception {
                Log.d(TAG, "sync messages");
                getLatestMessages(topic);
                return null;
            }
        });
    }

    /**
     * Requests the 40 newest messages of the topic with read set to 1, parses the response with
     * JSONUtil.parseMessages, and stores the result through addMessagesToDB. The task chain is not
     * returned, so callers cannot wait for it.
     */
    private void getLatestMessages(final TopicEntity topic) {
        Task.callInBackground(new Callable<String>() {

            @Override
            public String call() throws Exception {
                // The topic id, access token, language, limit and read flag are filled in
                // positionally by format arguments 1 to 5.
                String endpoint = String.format("https://chat-api.example/chat/%1$s/history?access_token=%2$s&lang=%3$s&version=1.0&limit=%4$s&read=%5$s",
                        topic.getTopicId(), preferences.getAccessToken(), "en",
                        "40", "1");
                return TordeRioWS.httpRequest(endpoint);
            }
        }).continueWithTask(new Continuation<String, Task<Void>>() {

            @Override
            public Task<Void> then(Task<String> task) throws Exception {
                // The result is the response body string. A body that is not a JSON object throws
                // JSONException here, which fails this continuation before anything is stored.
                final JSONObject jsData = new JSONObject(task.getResult());

                final List<Message> lMessages = JSONUtil
                        .parseMessages(jsData);

                addMessagesToDB(lMessages, topic);

                return null;
            }
        });
    }

    /**
     * Saves parsed server messages under the topic with status 0, skipping ids already stored. The
     * topic must be a stored row, since its row id is read as a long. Messages are inserted in
     * list order.
     */
    public void addMessagesToDB(List<Message> messageList, TopicEntity topic) {
        final long id = topic.getId();
        final int size = messageList.size();
        Log.d(TAG, "size:" + size);

        for (int i = 0; i < size; i++) {
            final Message message = messageList.get(i);

            // Each known type replaces this entity with a freshly filled one. Only an unmatched
            // type keeps this blank instance.
            MessageEntity messageEntity = new MessageEntity();
            final String msgType = message.getType();

            if (msgType.equalsIgnoreCase("text")) {
                final TextMessage textMessage = (TextMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setText(textMessage.getText());
                messageEntity.setTextColor(textMessage.getTextColor());
                messageEntity.setFromAliasId(textMessage.getFromAliasId());
                messageEntity.setFromUserId(textMessage.getFromUserId());
                messageEntity.setFromUserName(textMessage.getFromUserName());
                messageEntity.setMessageId(textMessage.getMessageId());
                messageEntity.setTimestamp(textMessage.getTimestamp());
                messageEntity.setTopicId(id);
                messageEntity.setStatus(0);
            } else if (msgType.equalsIgnoreCase("image")) {
                final ImageMessage imageMessage = (ImageMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setFromUserId(imageMessage.getFromUserId());
                messageEntity.setFromAliasId(imageMessage.getFromAliasId());
                messageEntity.setFromUserName(imageMessage.getFromUserName());
                messageEntity.setMessageId(imageMessage.getMessageId());
                messageEntity.setTimestamp(imageMessage.getTimestamp());
                messageEntity.setWidth(imageMessage.getWidth());
                messageEntity.setHeight(imageMessage.getHeight());
                messageEntity.setAttachmentUrl(imageMessage.getUrl());
                messageEntity.setTopicId(id);
                messageEntity.setStatus(0);
            } else if (msgType.equalsIgnoreCase("sticky")) {
                final StickerMessage stickerMessage = (StickerMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setFromUserId(stickerMessage.getFromUserId());
                messageEntity.setFromAliasId(stickerMessage.getFromAliasId());
                messageEntity.setFromUserName(stickerMessage.getFromUserName());
                messageEntity.setMessageId(stickerMessage.getMessageId());
                messageEntity.setTimestamp(stickerMessage.getTimestamp());
                messageEntity.setStickerId(stickerMessage.getStickerId());
                messageEntity.setTopicId(id);
                messageEntity.setStatus(0);
            } else if (msgType.equalsIgnoreCase("voice")) {
                final VoiceMessage voiceMessage = (VoiceMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setFromUserId(voiceMessage.getFromUserId());
                messageEntity.setFromAliasId(voiceMessage.getFromAliasId());
                messageEntity.setFromUserName(voiceMessage.getFromUserName());
                messageEntity.setMessageId(voiceMessage.getMessageId());
                messageEntity.setTimestamp(voiceMessage.getTimestamp());
                messageEntity.setLength(voiceMessage.getLength());
                messageEntity.setAttachmentUrl(voiceMessage.getUrl());
                messageEntity.setTopicId(id);
                messageEntity.setStatus(0);
            } else if (msgType.equalsIgnoreCase("add_user") || msgType
                    .equalsIgnoreCase("kick_user")) {
                final TextMessage textMessage = (TextMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setFromUserId(textMessage.getFromUserId());
                messageEntity.setText(textMessage.getText());
                messageEntity.setTimestamp(textMessage.getTimestamp());
                messageEntity.setTopicId(id);

                // A missing id is stored as an empty string, as in addMessageToDB, so the column
                // is never null for membership events.
                if (textMessage.getMessageId() != null) {
                    messageEntity.setMessageId(textMessage.getMessageId());
                } else {
                    messageEntity.setMessageId("");
                }

                messageEntity.setStatus(0);
            }

            // Each row is checked against the table before insertion, including rows inserted
            // earlier in this same loop. Once one row with an empty id exists, later rows with an
            // empty id are not inserted.
            if (!checkMessageExists(messageEntity.getMessageId())) {
                messageEntityDao.insert(messageEntity);
            }
        }
    }


    /**
     * Copies only the notification setting onto the stored row with the same server topic id. The
     * other fields of the passed topic are ignored, and an uncached topic leaves the table
     * unchanged.
     */
    public void updateTopicNotification(final TopicEntity topic) {
        final TopicEntity topicEntity = getTopicEntityById(topic.getTopicId());

        if (topicEntity != null) {
            topicEntity.setNotification(topic.getNotification());

            topicEntityDao.update(topicEntity);
        }

    }

    /**
     * Replaces the topic's alias id, avatar and name from the given alias. If the topic is not
     * cached, nothing happens.
     */
    public void updateTopicAlias(final String topicId, final Alias alias) {
        final TopicEntity topicEntity = getTopicEntityById(topicId);

        if (topicEntity != null) {
            topicEntity.setAliasId(alias.getAliasId());
            topicEntity.setAliasAvatar(alias.getAvatar());
            topicEntity.setAliasName(alias.getAliasName());

            topicEntityDao.update(topicEntity);
        }
    }

    /**
     * Joins names with ", " after "Seen by ". Up to six names are listed in full. For larger lists
     * the first six are kept and the remainder is counted. An empty list gives "Seen by " with
     * nothing after it.
     */
    public static String getSeenMessage(final Context context, final List<String> seenList) {

        final String SEEN_BY = "Seen by %s";
        String messsage;

        // list at most six names, summarise the rest
        if (seenList.size() < 7) {
            // Lists with six or fewer entries are shown whole; for example, three names give "Seen
            // by A, B, C".
            final String string = TextUtils.join(", ", seenList);

            messsage = String.format(SEEN_BY, string);
        } else {
            messsage = String.format(SEEN_BY, TextUtils.join(", ", seenList.subList(0, 6)));
            // Counts the names beyond the first six. For example, nine names give the first six
            // followed by ", 3 more".
            messsage += ", " + (seenList.size() - 6) + " more";
        }

        return messsage;
    }
}
