/*
 * Wraps one static Kafka producer shared by the whole class. init() must run before send() or
 * close(), because both use the field directly. init() is synchronized and builds the producer
 * only once, from producer.properties on the classpath. send() silently drops the message if the
 * topic or message is null. Records are sent without a key.
 */
package com.telnonor.kafka.producer;

import java.io.IOException;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * 发送消息到kafka
 */
public class MQ {
    private static Producer<String, String> inner;

    public synchronized static void init() {
        if (inner == null) {
            Properties properties = new Properties();
            try {
                properties.load(MQ.class.getClassLoader().getResourceAsStream("producer.properties"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            inner = new KafkaProducer<String, String>(properties);
        }
    }

    public static void send(String topicName, String message) {
        if (topicName == null || message == null) {
            return;
        }
        ProducerRecord<String, String> r = new ProducerRecord<String, String>(
                topicName,
                message
        );
        // Kafka's send is asynchronous. The returned future is not awaited, so delivery errors are
        // not seen here.
        inner.send(r);
    }

    public static void close(){
        inner.close();
    }
}
