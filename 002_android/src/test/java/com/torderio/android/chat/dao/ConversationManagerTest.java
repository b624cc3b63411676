package com.torderio.android.chat.dao;

import static org.junit.Assert.assertEquals;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConversationManagerTest {

    private ConversationManager conversationManager;

    @Before
    public void setUp() throws Exception {
        // Both managers keep the first context for the whole process; each test has a fresh one.
        resetSingleton(DaoManager.class);
        resetSingleton(ConversationManager.class);
        conversationManager = ConversationManager.getInstance(RuntimeEnvironment.getApplication());

        TopicEntity topic = new TopicEntity();
        topic.setTopicId("topic-1");
        topic.setName("Group");
        topic.setType("group");
        topic.setNotification(true);
        conversationManager.addTopicToDB(topic);
    }

    private static void resetSingleton(Class<?> type) throws Exception {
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
            conversationManager.addMessageToDB(text("m" + i, String.format("2024-01-01 10:00:%02d", i)), 0, "topic-1");
        }

        List<Message> page = conversationManager.getCachedChatHistory("topic-1", 0);
        assertEquals(20, page.size());
        assertEquals("m2", page.get(0).getMessageId());
        assertEquals("m21", page.get(19).getMessageId());
        assertEquals("text m21", ((TextMessage) page.get(19)).getText());

        List<Message> older = conversationManager.getCachedChatHistory("topic-1", 20);
        assertEquals(1, older.size());
        assertEquals("m1", older.get(0).getMessageId());
    }

    @Test
    public void updateMessageChangesTheStoredStatus() {
        conversationManager.addMessageToDB(text("m1", "2024-01-01 10:00:00"), 1, "topic-1");

        conversationManager.updateMessage("m1", 2);

        assertEquals(2, conversationManager.getCachedChatHistory("topic-1", 0).get(0).getStatus());
    }
}
