/*
 * Validates the transform's properties into a target topic and a schema registry URL; the
 * transform also reports CONFIG_DEF from its config() method.
 */
package com.aldevia.kafka.connect.transforms;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class EntityIdChangeDetectorConfig {
    public static final String TARGET_TOPIC_CONFIG = "target.topic";
    public static final String TARGET_TOPIC_DEFAULT = "users.entity-changed";
    public static final String SCHEMA_REGISTRY_URL_CONFIG = "schema.registry.url";

    public final String targetTopic;
    public final String schemaRegistryUrl;

    /**
     * The registry URL has no default, so ConfigDef treats it as required and parse throws a
     * ConfigException when it is absent, before any field is assigned.
     */
    public static final ConfigDef CONFIG_DEF = new ConfigDef()
        .define(TARGET_TOPIC_CONFIG, ConfigDef.Type.STRING, TARGET_TOPIC_DEFAULT, 
                ConfigDef.Importance.HIGH, "Target topic for entity ID changes")
        .define(SCHEMA_REGISTRY_URL_CONFIG, ConfigDef.Type.STRING, 
                ConfigDef.Importance.HIGH, "Schema Registry URL");

    public EntityIdChangeDetectorConfig(Map<String, ?> props) {
        Map<String, Object> parsedProps = CONFIG_DEF.parse(props);
        this.targetTopic = parsedProps.getOrDefault(TARGET_TOPIC_CONFIG, TARGET_TOPIC_DEFAULT).toString();
        this.schemaRegistryUrl = props.get(SCHEMA_REGISTRY_URL_CONFIG).toString();
    }
}
