/*
 * Contract for an ISO media sample entry, which is both a box and a container of child boxes. It
 * adds a data reference index, an offset and whole-container writing to the inherited box parsing,
 * sizing, lookup and serialization methods.
 */
package com.coremedia.iso.boxes.sampleentry;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.List;

public interface SampleEntry extends Box, Container {

    /**
     * In the ISO base media file format, this index selects an entry in the track's data reference
     * box.
     */
    int getDataReferenceIndex();

    void setDataReferenceIndex(int dataReferenceIndex);

    long getOffset();

    @Override
    List<Box> getBoxes();

    @Override
    void setParent(Container parent);

    void writeContainer(WritableByteChannel writableByteChannel) throws IOException;

    void setBoxes(List<Box> boxes);

    @Override
    void parse(DataSource dataSource, ByteBuffer header, long contentSize, BoxParser boxParser);

    @Override
    long getSize();

    @Override
    String getType();

    @Override
    Container getParent();

    @Override
    void getBox(WritableByteChannel writableByteChannel) throws IOException;

    @Override
    <T extends Box> List<T> getBoxes(Class<T> clazz);

    @Override
    <T extends Box> List<T> getBoxes(Class<T> clazz, boolean recursive);

    @Override
    ByteBuffer getByteBuffer(long startPosition, long contentSize) throws IOException;
}
