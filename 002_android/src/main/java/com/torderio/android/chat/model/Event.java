/*
 * Groups small payload classes, each carrying one or two values: a photo id, a topic id and type,
 * a text colour position, a topic, a message, an emoticon string or a sticker id. Each class takes
 * its values in the constructor and exposes them through getters, and none has a setter.
 */
package com.torderio.android.chat.model;

/**
 * Serves only as a container for the nested classes and declares no members of its own.
 */
public final class Event {



    public static final class SelectPhotoEvent {
        private long id;

        public long getId() {
            return id;
        }

        public SelectPhotoEvent(long id) {
            this.id = id;
        }
    }

    /**
     * Carries type as a free-form string next to the topic id; the value is not checked here.
     */
    public static final class TopicClickEvent {
        private String topicId;
        private String type;

        public String getType() {
            return type;
        }

        public String getTopicId() {
            return topicId;
        }

        public TopicClickEvent(String topicId, String type) {
            this.topicId = topicId;
            this.type = type;
        }
    }




    public static class TextColorSelectEvent {
        private int position;

        public int getPosition() {
            return position;
        }
        public TextColorSelectEvent(int position){
            this.position = position;
        }
    }

    /**
     * Keeps a reference to the given TopicEntity, so a receiver gets the same object the sender
     * passed in.
     */
    public static class LeaveGroupEvent {
        private TopicEntity topic;

        public TopicEntity getTopic() {
            return topic;
        }

        public LeaveGroupEvent(TopicEntity topic){
            this.topic = topic;
        }
    }

    public static class DeleteMessageEvent {
        private Message message;

        public Message getMessage() {
            return message;
        }

        public DeleteMessageEvent(Message message){
            this.message = message;
        }
    }

    public static class ResendMessageEvent {
        private Message message;

        public Message getMessage() {
            return message;
        }

        public ResendMessageEvent(Message message){
            this.message = message;
        }
    }

    public static final class EmoticonClickEvent {
        String emo;

        public String getEmo() {
            return emo;
        }

        public EmoticonClickEvent(String emo) {
            this.emo = emo;
        }
    }

    public static final class StickerClickEvent {
        String stickerId;

        public String getStickerId()
        {
            return stickerId;
        }
        public StickerClickEvent(String stickerId)
        {
            this.stickerId = stickerId;
        }
    }
}
