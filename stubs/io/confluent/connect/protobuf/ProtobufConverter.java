// Stand-in for the schema registry's protobuf converter, which no reachable registry serves.
// The registry is a folder of FileDescriptorProto text files: <url>/<context>/<schema id>.textproto.
package io.confluent.connect.protobuf;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import io.confluent.kafka.serializers.context.strategy.ContextNameStrategy;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;

public class ProtobufConverter {
    private String registryUrl;
    private ContextNameStrategy strategy;
    // Each schema is read once.
    private final Map<String, FileDescriptor> schemas = new HashMap<>();

    public void configure(Map<String, ?> configs, boolean isKey) {
        // A missing URL becomes the text "null" here, while the real converter's configuration
        // rejects it with a ConfigException.
        registryUrl = String.valueOf(configs.get("schema.registry.url"));
        Object name = configs.get(isKey ? "key.context.name.strategy" : "value.context.name.strategy");
        try {
            strategy = (ContextNameStrategy) Class.forName(String.valueOf(name)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ConfigException("Cannot load context name strategy " + name);
        }
        strategy.configure(configs);
    }

    // Wire format: magic byte 0, big-endian schema id, zigzag message indexes, message.
    public SchemaAndValue toConnectData(String topic, byte[] value) {
        try {
            // A null value fails here as a DataException wrapping a NullPointerException, whereas
            // the real converter returns SchemaAndValue.NULL for null input.
            if (value[0] != 0) {
                throw new DataException("Unknown magic byte " + value[0]);
            }
            int schemaId = ByteBuffer.wrap(value, 1, 4).getInt();
            String url = registryUrl + "/" + strategy.contextName(topic) + "/" + schemaId + ".textproto";
            FileDescriptor file = schemas.get(url);
            if (file == null) {
                FileDescriptorProto.Builder proto = FileDescriptorProto.newBuilder();
                try (Reader reader = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
                    TextFormat.merge(reader, proto);
                }
                file = FileDescriptor.buildFrom(proto.build(), new FileDescriptor[0]);
                schemas.put(url, file);
            }

            CodedInputStream input = CodedInputStream.newInstance(value, 5, value.length - 5);
            int count = input.readSInt32();
            Descriptor type = file.getMessageTypes().get(count == 0 ? 0 : input.readSInt32());
            for (int i = 1; i < count; i++) {
                type = type.getNestedTypes().get(input.readSInt32());
            }
            Schema schema = schemaOf(type);
            return new SchemaAndValue(schema, toStruct(schema, DynamicMessage.parseFrom(type, input)));
        } catch (Exception e) {
            throw new DataException("Cannot decode record on topic " + topic + ": " + e.getMessage(), e);
        }
    }

    private static Schema schemaOf(Descriptor type) {
        SchemaBuilder builder = SchemaBuilder.struct().optional();
        for (FieldDescriptor field : type.getFields()) {
            switch (field.getType()) {
                case INT32 -> builder.field(field.getName(), Schema.OPTIONAL_INT32_SCHEMA);
                case STRING -> builder.field(field.getName(), Schema.OPTIONAL_STRING_SCHEMA);
                case MESSAGE -> builder.field(field.getName(), schemaOf(field.getMessageType()));
                // Only int32, string and nested message fields convert in this stub; the real
                // converter also maps the other protobuf types, such as int64, bool and bytes.
                default -> throw new DataException("Unsupported field type " + field.getType());
            }
        }
        return builder.build();
    }

    // Fields with presence that are not set stay null.
    private static Struct toStruct(Schema schema, Message message) {
        Struct struct = new Struct(schema);
        for (FieldDescriptor field : message.getDescriptorForType().getFields()) {
            if (field.hasPresence() && !message.hasField(field)) {
                continue;
            }
            Object value = message.getField(field);
            struct.put(field.getName(), value instanceof Message
                ? toStruct(schema.field(field.getName()).schema(), (Message) value) : value);
        }
        return struct;
    }
}
