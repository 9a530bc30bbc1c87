package app.event.log;

import com.apollographql.apollo.api.ScalarType;

/**
 * The GraphQL custom scalars LogEventWriter writes. JSON is carried as a java.util.Map, which
 * Apollo's default adapters encode as a JSON object.
 */
public enum CustomType implements ScalarType {
    JSON {
        @Override
        public String typeName() {
            return "JSON";
        }

        @Override
        public String className() {
            return "java.util.Map";
        }
    }
}
