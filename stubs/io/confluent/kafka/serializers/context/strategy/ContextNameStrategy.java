// Stand-in for the schema registry client's context name strategy, which no reachable registry serves.
package io.confluent.kafka.serializers.context.strategy;

import org.apache.kafka.common.Configurable;

public interface ContextNameStrategy extends Configurable {
    String contextName(String topic);
}
