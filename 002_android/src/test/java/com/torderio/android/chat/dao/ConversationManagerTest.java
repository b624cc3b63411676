/*
 * Exercises ConversationManager's local store under Robolectric. Messages, topics and topic
 * members are written through the manager and read back through its cached history, user list and
 * existence queries. Each test gets fresh DaoManager and ConversationManager singletons by
 * clearing their defaultInstance fields through reflection. It then stores one group topic,
 * topic-1, that every test writes into. Small builders make text messages from one sender with a
 * chosen id and timestamp, and users that carry only an id.
 */
package com.torderio.android.chat.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.mqtt.PushReceiveProcessingCenter;
import com.torderio.android.core.utility.TordeRioPreferences;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConversationManagerTest {

    /**
     * Made anew in every setUp from the application context.
     */
    private ConversationManager conversationManager;

    @Before
    public void setUp() throws Exception {
        // Both managers keep the first context for the whole process; each test has a fresh one.
        resetSingleton(DaoManager.class);
        resetSingleton(ConversationManager.class);
        // Both fields were cleared before this call, so getInstance builds a new manager with the
        // current application.
        conversationManager = ConversationManager.getInstance(RuntimeEnvironment.getApplication());

        TopicEntity topic = new TopicEntity();
        topic.setTopicId("topic-1");
        topic.setName("Group");
        topic.setType("group");
        topic.setNotification(true);
        // Stored before any test adds messages or users that refer to topic-1.
        conversationManager.addTopicToDB(topic);
    }

    private static void resetSingleton(Class<?> type) throws Exception {
        // setAccessible opens the static field whatever its access. Setting it to null makes the
        // next getInstance build a new instance.
        Field field = type.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static TextMessage text(String messageId, String timestamp) {
        TextMessage message = new TextMessage();
        message.setType("text");
        message.setMessageId(messageId);
        message.setTimestamp(timestamp);
        message.setText("text " + messageId);
        message.setFromUserId("user-1");
        return message;
    }

    @Test
    public void cachedHistoryIsTheNewestPageInTimeOrder() {
        // stored newest first, as the server sends them
        for (int i = 21; i >= 1; i--) {
            // %02d pads the seconds, so m1 to m21 get times 01 to 21 that also sort correctly as
            // text. Every message here has status 0.
            conversationManager.addMessageToDB(text("m" + i, String.format("2024-01-01 10:00:%02d", i)), 0, "topic-1");
        }

        // With 21 stored and a page of 20, offset 0 yields the newest 20, m21 down to m2. They
        // come back oldest first: m2 at index 0 and m21 at index 19.
        List<Message> page = conversationManager.getCachedChatHistory("topic-1", 0);
        assertEquals(20, page.size());
        assertEquals("m2", page.get(0).getMessageId());
        assertEquals("m21", page.get(19).getMessageId());
        // The text survives the round trip, and the row comes back as a TextMessage.
        assertEquals("text m21", ((TextMessage) page.get(19)).getText());

        // Offset 20 skips those 20 messages and leaves only the oldest, m1.
        List<Message> older = conversationManager.getCachedChatHistory("topic-1", 20);
        assertEquals(1, older.size());
        assertEquals("m1", older.get(0).getMessageId());
    }

    @Test
    public void updateMessageChangesTheStoredStatus() {
        // Stored with status 1, then changed to 2 by message id alone, with no topic given.
        conversationManager.addMessageToDB(text("m1", "2024-01-01 10:00:00"), 1, "topic-1");

        conversationManager.updateMessage("m1", 2);

        assertEquals(2, conversationManager.getCachedChatHistory("topic-1", 0).get(0).getStatus());
    }

    /** Membership events from a send, the server's history and a push load back in their topic. */
    @Test
    public void membershipEventsLoadBackInTheirTopic() {
        TextMessage added = text("e1", "2024-01-01 10:00:01");
        added.setType("add_user");
        // Each membership event arrives by a different path: a single add, a list add with its
        // topic entity, and a push.
        conversationManager.addMessageToDB(added, 0, "topic-1");
        TextMessage kicked = text("e2", "2024-01-01 10:00:02");
        kicked.setType("kick_user");
        conversationManager.addMessagesToDB(Collections.<Message>singletonList(kicked),
                conversationManager.getTopicEntityById("topic-1"));
        TordeRioPreferences preferences = TordeRioPreferences.getInstance().init(RuntimeEnvironment.getApplication());
        // The user id is saved before the processing center is initialised with these preferences.
        preferences.saveUserId("user-1");
        // The push carries no timestamp and an empty from object, yet it must still land in
        // topic-1 as e3.
        PushReceiveProcessingCenter.getInstance().init(RuntimeEnvironment.getApplication(), preferences)
                .processPushMessage("{\"type\":\"MESSAGE\",\"data\":{\"type\":\"add_user\",\"topicId\":\"topic-1\","
                        + "\"userId\":\"user-9\",\"text\":\"Carol joined\",\"messageId\":\"e3\",\"from\":{}}}");

        List<Message> history = conversationManager.getCachedChatHistory("topic-1", 0);
        // All three events appear in topic-1's history: the two stored ones first in timestamp
        // order, then the pushed one.
        assertEquals(3, history.size());
        assertEquals("add_user", history.get(0).getType());
        // The event keeps the timestamp it was stored with.
        assertEquals("2024-01-01 10:00:01", history.get(0).getTimestamp());
        assertEquals("kick_user", history.get(1).getType());
        assertEquals("e3", history.get(2).getMessageId());
    }

    /** A user leaving one topic stays a member of another. */
    @Test
    public void removeUserLeavesTheUsersOtherTopics() {
        TopicEntity other = new TopicEntity();
        other.setTopicId("topic-2");
        other.setType("group");
        conversationManager.addTopicToDB(other);
        for (String topicId : Arrays.asList("topic-1", "topic-2")) {
            // The same user is saved as a member of both topics.
            conversationManager.saveTopicUserList(topicId, Collections.singletonList(user("user-2")));
        }

        // Removal is scoped to topic-2, so topic-1 must still list the user.
        conversationManager.removeUser(user("user-2"), "topic-2");

        assertEquals(1, conversationManager.getTopicUserList("topic-1").size());
        assertEquals(0, conversationManager.getTopicUserList("topic-2").size());
    }

    private static UserEntity user(String userId) {
        UserEntity user = new UserEntity();
        user.setUserId(userId);
        return user;
    }

    /** A sync reloads what the server holds; messages still sending or failed stay. */
    @Test
    public void syncKeepsMessagesNotOnTheServer() throws Exception {
        // Statuses 1, 2 and 0 go with the ids sending, failed and sent.
        conversationManager.addMessageToDB(text("sending", "2024-01-01 10:00:01"), 1, "topic-1");
        conversationManager.addMessageToDB(text("failed", "2024-01-01 10:00:02"), 2, "topic-1");
        conversationManager.addMessageToDB(text("sent", "2024-01-01 10:00:03"), 0, "topic-1");

        // The loop polls every 20 ms, at most 1000 times (20 s), until the sent message is gone,
        // since the sync finishes later.
        conversationManager.syncMessages();
        for (int i = 0; i < 1000 && conversationManager.checkMessageExists("sent"); i++) {
            Thread.sleep(20);
        }

        // Only the sent message is dropped; the sending and failed ones survive the reload.
        assertFalse(conversationManager.checkMessageExists("sent"));
        assertTrue(conversationManager.checkMessageExists("sending"));
        assertTrue(conversationManager.checkMessageExists("failed"));
    }
}
