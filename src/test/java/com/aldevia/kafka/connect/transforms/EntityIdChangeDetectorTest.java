/*
 * Runs EntityIdChangeDetector against a file-based schema registry on the test classpath. Each
 * test configures a new detector through the helper and feeds it SourceRecords whose values are
 * wire-format protobuf bytes. It then checks for a rerouted id Struct, a dropped record (null) or
 * an exception. Unless target.topic is set, the tests expect the output topic to be the source
 * topic with ".entity-changed" appended.
 */
package com.aldevia.kafka.connect.transforms;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;

class EntityIdChangeDetectorTest {
    // Magic 0, schema id 1, no message indexes, then User {id_user: 7, id_linked_entity: 42}
    private static final byte[] HEADER_AND_IDS = {0, 0, 0, 0, 1, 0, 8, 7, 16, 42};
    // The same, then _previous_values {id_linked_entity: "41"}
    private static final byte[] CHANGE = {0, 0, 0, 0, 1, 0, 8, 7, 16, 42, 26, 4, 10, 2, '4', '1'};
    /**
     * A URL string, so paths for context and schema id can be appended to it; if the /registry
     * resource is missing, toString throws NullPointerException when the test instance is built.
     */
    private final String registry = getClass().getResource("/registry").toString();

    private EntityIdChangeDetector<SourceRecord> detector(Map<String, String> props) {
        EntityIdChangeDetector<SourceRecord> detector = new EntityIdChangeDetector<>();
        detector.configure(props);
        return detector;
    }

    /**
     * The fixed key "key", the null key schema and timestamp 123 are what the first test checks
     * are carried over unchanged.
     */
    private static SourceRecord record(String topic, byte[] value) {
        return new SourceRecord(null, null, topic, 0, null, "key", null, value, 123L);
    }

    @Test
    void changeRecordBecomesIdStructOnTargetTopic() {
        SourceRecord out = detector(Map.of("schema.registry.url", registry)).apply(record("users", CHANGE));
        assertEquals("users.entity-changed", out.topic());
        assertEquals("key", out.key());
        assertNull(out.keySchema());
        assertEquals(123L, out.timestamp());
        Struct value = (Struct) out.value();
        assertEquals(7, value.getInt32("id_user"));
        // The output field id_entity carries the current id_linked_entity value 42, not the
        // previous "41".
        assertEquals(42, value.getInt32("id_entity"));
    }

    @Test
    void recordsWithoutChangeAreDroppedAndUndecodableOnesFail() {
        EntityIdChangeDetector<SourceRecord> detector = detector(Map.of("schema.registry.url", registry));
        assertNull(detector.apply(record("users", null)));
        assertNull(detector.apply(record("users", HEADER_AND_IDS)));
        // _previous_values present but empty
        assertNull(detector.apply(record("users", new byte[] {0, 0, 0, 0, 1, 0, 8, 7, 16, 42, 26, 0})));
        // _previous_values holds the current id
        assertNull(detector.apply(record("users", new byte[] {0, 0, 0, 0, 1, 0, 8, 7, 16, 42, 26, 4, 10, 2, '4', '2'})));
        // Decoding depends on the topic, so the same bytes that change on users raise
        // DataException on orders instead of being dropped.
        assertThrows(DataException.class, () -> detector.apply(record("orders", CHANGE)));
    }

    @Test
    void registryUrlIsRequiredAndTargetTopicIsUsed() {
        // Missing schema.registry.url must fail at configure, even when target.topic is given.
        assertThrows(ConfigException.class, () -> detector(Map.of("target.topic", "changes")));
        SourceRecord out = detector(Map.of("schema.registry.url", registry, "target.topic", "changes"))
            .apply(record("users", CHANGE));
        assertEquals("changes", out.topic());
    }
}
