/*
 * Reads each element of the uploadEvents response list as a nested object and passes that object's
 * reader to the UploadEventMapper held by the owning UploadEventsMapper, so every list item
 * becomes an UploadEvent.
 */
package app.upload;

import com.apollographql.apollo.api.internal.ResponseReader;

public class UploadEventItemMapper implements ResponseReader.ListReader<UploadEventsMutation.UploadEvent> {

    public final UploadEventsMutation.Data.UploadEventsMapper dataMapper;

    public UploadEventItemMapper(UploadEventsMutation.Data.UploadEventsMapper dataMapper) {
        this.dataMapper = dataMapper;
    }

    @Override
    public UploadEventsMutation.UploadEvent read(ResponseReader.ListItemReader listItemReader) {
        return listItemReader.readObject(new ResponseReader.ObjectReader<UploadEventsMutation.UploadEvent>() {
            @Override
            public UploadEventsMutation.UploadEvent read(ResponseReader reader) {
                return dataMapper.uploadEventMapper.map(reader);
            }
        });
    }
}
