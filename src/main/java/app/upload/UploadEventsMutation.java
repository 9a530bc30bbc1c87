/*
 * Defines the UploadEvents GraphQL mutation for the Apollo client, sending an EventBatch as its
 * single input variable. It supplies the compacted query text, operation name and id, composes
 * request bodies and parses responses. Parsing goes through Data.UploadEventsMapper, which reads
 * the uploadEvents list via UploadEventItemMapper into UploadEvent objects whose status strings
 * are matched to ResultCode. Data and UploadEvent are value objects with lazily cached hashCode
 * and toString, and their marshallers write the same fields back out in declaration order.
 */
package app.upload;

import app.event.log.EventBatch;
import app.event.log.ResultCode;

import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

public final class UploadEventsMutation implements Mutation<UploadEventsMutation.Data, UploadEventsMutation.Data, UploadEventsMutation.Variables> {
    /**
     * Assigned in the second static block below.
     */
    public static final OperationName operationName;


    public static final String queryDocument;



    public final Variables variables;

    static {
        // Matches one whitespace character followed by any run of spaces, so "{\n    __typename"
        // becomes "{ __typename".
        final Pattern pattern = Pattern.compile("\\s *");

        final String input = "mutation UploadEvents($input: UploadEventsInput!) {\n" +
                "  uploadEvents(input: $input) {\n" +
                "    __typename\n" +
                "    status\n" +
                "    queueMessageId\n" +
                "    shouldRetry\n" +
                "  }\n" +
                "}";
        final String replacement = " ";

        // Collapses the whitespace of the query document into single spaces
        queryDocument = pattern.matcher(input).replaceAll(replacement);
    }

    /**
     * Rejects a null batch before wrapping it in Variables.
     */
    public UploadEventsMutation(EventBatch input) {
        Utils.checkNotNull(input, "input == null");
        variables = new UploadEventsMutation.Variables(input);
    }



    @SuppressWarnings({"unused", "SameParameterValue"})
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public OperationName name() {
        return operationName;
    }

    @Override
    public String queryDocument() {
        return queryDocument;
    }

    @Override
    public ByteString composeRequestBody(boolean autoPersist, boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
        return OperationRequestBodyComposer.compose(this, autoPersist, withQueryDocument, scalarTypeAdapters);
    }

    @Override
    public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
        // Defaults to a body that is not auto-persisted and carries the full query document.
        return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
    }

    @Override
    public ByteString composeRequestBody() {
        return composeRequestBody(ScalarTypeAdapters.DEFAULT);
    }

    @Override
    public Response<Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
    }

    @Override
    public Response<Data> parse(ByteString byteString, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        // Wraps the bytes in a Buffer so both parse paths share the BufferedSource parser.
        return parse(new Buffer().write(byteString), scalarTypeAdapters);
    }

    @Override
    public Response<Data> parse(BufferedSource source) throws IOException {
        return parse(source, ScalarTypeAdapters.DEFAULT);
    }

    @Override
    public Response<Data> parse(ByteString byteString) throws IOException {
        return parse(byteString, ScalarTypeAdapters.DEFAULT);
    }

    @Override
    public Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<Data> responseFieldMapper() {
        // A fresh mapper is created on every call; it carries no state between responses.
        return new Data.UploadEventsMapper();
    }

    @Override
    public UploadEventsMutation.Data wrapData(UploadEventsMutation.Data data) {
        // Data serves as both the raw and the wrapped result type, so it is returned unchanged.
        return data;
    }


    @Override
    public String operationId() {
        return "ac8edb265eb8427515a3b65db8b79615e0289d54991c68d9bba461de2d371b63";
    }

    static {
        operationName = new OperationName() {
            @Override
            public String name() {
                return "UploadEvents";
            }
        };
    }

    public static final class Variables extends Operation.Variables {
        /**
         * Keeps insertion order; valueMap() hands out a read-only view of this same map.
         */
        public final transient Map<String, Object> valueMap;
        public final EventBatch input;


        public Variables(EventBatch input) {
            valueMap = new LinkedHashMap<>();
            this.input = input;
            valueMap.put("input", input);
        }


        @Override
        public Map<String, Object> valueMap() {
            return Collections.unmodifiableMap(valueMap);
        }

        @Override
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    // Writes the batch under the name "input", matching the $input variable in the
                    // query document, using EventBatch's own marshaller.
                    writer.writeObject("input", input.marshaller());
                }
            };
        }
    }

    public static class Data implements Operation.Data {
        /**
         * Declares uploadEvents as a non-optional list whose input argument is bound to the
         * variable named input.
         */
        public static final ResponseField[] responseFields = new ResponseField[]{
                ResponseField.forList("uploadEvents",
                        "uploadEvents",
                        new UnmodifiableMapBuilder<String, Object>(1)
                                .put("input", new UnmodifiableMapBuilder<String, Object>(2)
                                        .put("kind", "Variable")
                                        .put("variableName", "input")
                                        .build())
                                .build(),
                        false,
                        Collections.emptyList())
        };

        public final List<UploadEvent> uploadEvents;

        /**
         * Lazily filled caches; volatile makes a computed value visible across threads, and
         * concurrent first calls only recompute the same value.
         */
        public transient volatile String cachedToString;
        public transient volatile int cachedHashCode;
        /**
         * A separate flag is needed because a computed hash may itself be 0.
         */
        public transient volatile boolean hashCodeComputed;

        public Data(List<UploadEvent> uploadEvents) {
            this.uploadEvents = Utils.checkNotNull(uploadEvents, "uploadEvents == null");
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeList(responseFields[0], uploadEvents, new ResponseWriter.ListWriter() {
                        @Override
                        public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
                            Iterator iterator = items.iterator();
                            while (iterator.hasNext()) {
                                UploadEvent item = (UploadEvent) iterator.next();
                                // Each item is written as a nested object through
                                // UploadEventMarshaller.
                                listItemWriter.writeObject(new UploadEventMarshaller((UploadEvent) item));
                            }
                        }
                    });
                }
            };
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof Data)) {
                return false;
            } else {
                Data that = (Data) o;
                // Equality depends only on the list contents, compared element by element through
                // UploadEvent.equals.
                return uploadEvents.equals(that.uploadEvents);
            }
        }

        public int hashCode() {
            if (!hashCodeComputed) {
                // Same scheme as UploadEvent.hashCode: start at 1, multiply by 1000003, then XOR
                // in the list's hash.
                int h = 1;
                h *= 1000003;
                h ^= uploadEvents.hashCode();
                cachedHashCode = h;
                hashCodeComputed = true;
            }

            return cachedHashCode;
        }

        public String toString() {
            if (cachedToString == null) {
                cachedToString = "Data{"
                        + "uploadEvents=" + uploadEvents
                        + "}";
            }

            return cachedToString;
        }

        public static final class UploadEventsMapper implements ResponseFieldMapper<Data> {
            public final UploadEvent.UploadEventMapper uploadEventMapper = new UploadEvent.UploadEventMapper();

            @Override
            public Data map(ResponseReader reader) {
                // The item mapper gets this mapper so every element reuses its single
                // uploadEventMapper.
                List<UploadEvent> uploadEvents = reader.readList(responseFields[0], new UploadEventItemMapper(this));
                return new Data(uploadEvents);
            }
        }
    }

    public static class UploadEvent {
        /**
         * Index order here is what UploadEventMapper and UploadEventMarshaller use; queueMessageId
         * is the only optional field.
         */
        public static final ResponseField[] responseFields = new ResponseField[]{
                ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
                ResponseField.forString("status", "status", null, false, Collections.emptyList()),
                ResponseField.forString("queueMessageId", "queueMessageId", null, true, Collections.emptyList()),
                ResponseField.forBoolean("shouldRetry", "shouldRetry", null, false, Collections.emptyList())
        };

        public final String typename;
        public final ResultCode status;
        public final String queueMessageId;
        public final boolean shouldRetry;

        public transient volatile String cachedToString;
        public transient volatile int cachedHashCode;
        public transient volatile boolean hashCodeComputed;

        /**
         * typename and status must be non-null; queueMessageId may be null.
         */
        public UploadEvent(String typename, ResultCode status, String queueMessageId, boolean shouldRetry) {
            this.typename = Utils.checkNotNull(typename, "__typename == null");
            this.status = Utils.checkNotNull(status, "status == null");
            this.queueMessageId = queueMessageId;
            this.shouldRetry = shouldRetry;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof UploadEvent)) {
                return false;
            } else {
                UploadEvent that = (UploadEvent) o;
                return typename.equals(that.typename) && status.equals(that.status)
                        && (queueMessageId == null ? that.queueMessageId == null : queueMessageId.equals(that.queueMessageId))
                        && shouldRetry == that.shouldRetry;
            }
        }

        public int hashCode() {
            if (!hashCodeComputed) {
                int h = 1;
                h *= 1000003;
                h ^= typename.hashCode();
                h *= 1000003;
                h ^= status.hashCode();
                h *= 1000003;
                // A null queueMessageId contributes 0, consistent with equals treating two nulls
                // as equal.
                h ^= (queueMessageId == null) ? 0 : queueMessageId.hashCode();
                h *= 1000003;
                h ^= Boolean.valueOf(shouldRetry).hashCode();
                cachedHashCode = h;
                hashCodeComputed = true;
            }

            return cachedHashCode;
        }

        public String toString() {
            if (cachedToString == null) {
                cachedToString = "UploadEvent{"
                        + "__typename=" + typename + ", "
                        + "status=" + status + ", "
                        + "queueMessageId=" + queueMessageId + ", "
                        + "shouldRetry=" + shouldRetry
                        + "}";
            }

            return cachedToString;
        }

        public static final class UploadEventMapper implements ResponseFieldMapper<UploadEvent> {
            @Override
            public UploadEvent map(ResponseReader reader) {
                String typename = reader.readString(responseFields[0]);

                ResultCode status;
                // Status resolution: a string matching a ResultCode rawValue maps to that
                // constant; any other string maps to $UNKNOWN; a null string leaves status null,
                // which the constructor then rejects.
                String _statusValue = reader.readString(responseFields[1]);
                if (_statusValue != null) {
                    // Unknown raw values map to $UNKNOWN
                    status = ResultCode.$UNKNOWN;
                    for (ResultCode value : ResultCode.values()) {
                        if (value.rawValue.equals(_statusValue)) {
                            status = value;
                            break;
                        }
                    }
                } else {
                    status = null;
                }

                String queueMessageId = reader.readString(responseFields[2]);

                // Read as the non-optional fourth field and stored as a primitive.
                boolean shouldRetry = reader.readBoolean(responseFields[3]);
                return new UploadEvent(typename, status, queueMessageId, shouldRetry);
            }
        }
    }

    public static final class Builder {
        public EventBatch input;
    }
}
