package com.obvefen.util.lob;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.activation.DataSource;

/**
 * Extended Large Objects - a basic abstraction for data chunks, both files,
 * blobs, clobs, in memory streams - some sort of wrapper that is like a distillation of File/Blob/Clob
 *
 */
public interface ELob extends DataSource, Serializable {

    /**
     * Last update time in epoch milliseconds; implementations here return -1 when none is known.
     */
    long getUpdated();

    /**
     * Byte count of the content; implementations here return -1 when there is no backing file.
     */
    long getSize();

    boolean exists() throws IOException;

    void delete() throws IOException;

    /**
     * Copies the whole content into os. Implementations here leave os open.
     */
    void writeTo(OutputStream os) throws IOException;

    void readFrom(InputStream is) throws IOException;

    Reader getReader() throws IOException;

    Reader getReader(Charset charset) throws IOException;

    Writer getWriter() throws IOException;

    Writer getWriter(Charset charset) throws IOException;

    void writeTo(Writer w) throws IOException;

    void writeTo(Writer w, Charset charset) throws IOException;

    void readFrom(Reader r) throws IOException;

    void readFrom(Reader r, Charset charset) throws IOException;

}
