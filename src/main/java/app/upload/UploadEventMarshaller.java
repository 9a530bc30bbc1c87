/*
 * Writes one UploadEvent back out as four response fields, in the index order declared by
 * UploadEvent.responseFields, with the status written as its raw string.
 */
package app.upload;

import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseWriter;

public class UploadEventMarshaller implements ResponseFieldMarshaller {

    public final UploadEventsMutation.UploadEvent event;

    public UploadEventMarshaller(UploadEventsMutation.UploadEvent event) {
        this.event = event;
    }

    @Override
    public void marshal(ResponseWriter writer) {
        writer.writeString(UploadEventsMutation.UploadEvent.responseFields[0], this.event.typename);
        writer.writeString(UploadEventsMutation.UploadEvent.responseFields[1], this.event.status.rawValue);
        // May be null; this is the only field declared optional in responseFields.
        writer.writeString(UploadEventsMutation.UploadEvent.responseFields[2], this.event.queueMessageId);
        writer.writeBoolean(UploadEventsMutation.UploadEvent.responseFields[3], this.event.shouldRetry);
    }
}
