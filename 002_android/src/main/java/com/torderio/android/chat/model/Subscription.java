/*
 * Plain holder with public fields and no behaviour; nothing here checks that port is in range or
 * that topics or will are set, so either may be null.
 */
package com.torderio.android.chat.model;

import java.util.ArrayList;

/**
 * What the chat service needs to connect to the MQTT broker: host, port, client id, login, the
 * last will and the topics to subscribe to.
 */
public class Subscription {

    public String host;
    public int port;
    public String clientId;
    public String username;
    public String password;
    public String encrypt;
    public Will will;
    public ArrayList<SubscribeTopic> topics;

    public static class SubscribeTopic {
        public String topicName;
        /**
         * Each topic carries its own QoS level.
         */
        public int qos;
    }

    /**
     * The message the broker publishes on topic when this client goes away.
     */
    public static class Will {
        public String topic;
        public String payload;
        public int qos;
    }
}
