/*
 * Names the schema context after the topic itself, so each topic resolves schemas in its own
 * registry context.
 */
package com.aldevia.kafka.serializers.context;

import io.confluent.kafka.serializers.context.strategy.ContextNameStrategy;

import java.util.Map;

public class TopicNameStrategy implements ContextNameStrategy {
    @Override
    public void configure(Map<String, ?> config) {
        // No configuration needed
    }

    @Override
    public String contextName(String topic) {
        return topic;
    }
}
