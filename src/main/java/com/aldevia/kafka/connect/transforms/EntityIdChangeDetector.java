package com.aldevia.kafka.connect.transforms;

import io.confluent.connect.protobuf.ProtobufConverter;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.transforms.Transformation;

/**
 * Turns protobuf change records into an id_user/id_entity struct on the target topic. Every record
 * without an entity id change is dropped by returning null; one that can't be decoded fails.
 */
public class EntityIdChangeDetector<R extends ConnectRecord<R>> implements Transformation<R> {
    private EntityIdChangeDetectorConfig config;
    public ProtobufConverter converter;
    private static final Schema TARGET_VALUE_SCHEMA = SchemaBuilder.struct()
        .field("id_user", Schema.INT32_SCHEMA)
        .field("id_entity", Schema.INT32_SCHEMA)
        .build();

    @Override
    public R apply(R record) {
        // Null values (tombstones) are dropped rather than forwarded.
        if (record.value() == null) {
            return null;
        }
        
        try {
            // Decode the protobuf message using the converter
            SchemaAndValue schemaAndValue = converter.toConnectData(
                record.topic(),
                (byte[]) record.value()
            );
            
            // Extract the fields from the Connect struct
            Struct value = (Struct) schemaAndValue.value();
            Integer userId = value.getInt32("id_user");
            Integer currentEntityId = value.getInt32("id_linked_entity");
            
            // Check if we have previous values
            Struct previousValues = value.getStruct("_previous_values");
            // Without a previous-values struct there is no change to report, so the record is
            // dropped.
            if (previousValues == null) {
                return null;
            }
            
            String previousEntityId = previousValues.getString("id_linked_entity");
            if (previousEntityId == null) {
                return null;
            }
            if (previousEntityId.equals(String.valueOf(currentEntityId))) {
                return null;
            }
            
            // Create new record
            Struct newValue = new Struct(TARGET_VALUE_SCHEMA)
                .put("id_user", userId)
                .put("id_entity", currentEntityId);

            // The key is kept but its schema is set to null. The output always goes to the
            // configured topic with the source timestamp.
            return record.newRecord(
                config.targetTopic,
                null,
                null,
                record.key(),
                TARGET_VALUE_SCHEMA,
                newValue,
                record.timestamp()
            );
        } catch (Exception e) {
            // Any decode or field-access failure fails the record; Connect's errors.tolerance decides.
            throw new DataException("Error processing record", e);
        }
    }

    @Override
    public ConfigDef config() {
        return EntityIdChangeDetectorConfig.CONFIG_DEF;
    }

    @Override
    public void close() {}

    @Override
    public void configure(Map<String, ?> props) {
        config = new EntityIdChangeDetectorConfig(props);
        // configure must run before apply, since config and converter are only set here.
        converter = new ProtobufConverter();
        
        // Configure the converter with schema registry URL
        Map<String, Object> converterConfig = new HashMap<>();
        converterConfig.put("schema.registry.url", props.get("schema.registry.url"));
        // Use the topic name as the schema context
        converterConfig.put("context.name.strategy", "com.aldevia.kafka.serializers.context.TopicNameStrategy");
        converterConfig.put("key.context.name.strategy", "com.aldevia.kafka.serializers.context.TopicNameStrategy");
        converterConfig.put("value.context.name.strategy", "com.aldevia.kafka.serializers.context.TopicNameStrategy");
        // false sets the converter up for record values, not keys.
        converter.configure(converterConfig, false);
    }
}
