/*
 * Supplies a base for large-object wrappers in which every character, copy and serialization
 * operation is routed through the subclass's getInputStream() and getOutputStream(). Character
 * access wraps those byte streams with the requested charset, and falls back to the platform
 * default when none is given. Java serialization writes a header of update time and byte count,
 * followed by the raw content. It reads that back by streaming the content into getOutputStream().
 * The stored update time starts at -1, and touch() is a hook called after stream-based writes.
 */
package com.obvefen.util.lob;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * A basic implementation for the blob interface. All the methods here are implemented
 * in terms of getInputStream() and getOutputStream(), which must be provided by implementations.
 * The default getContentType() returns null, and getName() returns null as well.
 *
 */
public abstract class BasicELob implements ELob, Externalizable {

  private static final long serialVersionUID = 1L;

    protected static BufferedReader buffered(Reader r) {
        return new BufferedReader(r);
    }

    protected static BufferedWriter buffered(Writer w) {
        return new BufferedWriter(w);
    }

    protected static InputStream buffered(InputStream in) {
        return new BufferedInputStream(in);
    }

    protected static OutputStream buffered(OutputStream out) {
        return new BufferedOutputStream(out);
    }

    /**
     * Update time returned by getUpdated(); -1 means none is known. Being private, it is assigned
     * only in readExternal.
     */
    private long updated = -1;

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public long getUpdated() {
        return updated;
    }

    @Override
    public void delete() throws IOException {
    }

    @Override
    public Writer getWriter() throws IOException {
        return getWriter(null);
    }

    @Override
    public Writer getWriter(Charset charset) throws IOException {
        if (charset == null) charset = Charset.defaultCharset();
        return new OutputStreamWriter(getOutputStream(), charset);
    }

    @Override
    public Reader getReader() throws IOException {
        return getReader(null);
    }

    @Override
    public Reader getReader(Charset charset) throws IOException {
        if (charset == null) charset = Charset.defaultCharset();
        return new InputStreamReader(getInputStream(), charset);
    }

    @Override
    public synchronized void writeTo(OutputStream os) throws IOException {
        InputStream is = getInputStream();
        try {
            GridUtil.copy(is, os);
        } finally {
            is.close();
        }
    }

    @Override
    public synchronized void readFrom(InputStream is) throws IOException {
        OutputStream os = getOutputStream();
        try {
            GridUtil.copy(is, os);
        } finally {
            // touch() runs before the target stream is closed, even when the copy throws.
            touch();
            os.close();
        }
    }

    @Override
    public void writeTo(Writer w) throws IOException {
        writeTo(w, null);
    }

    @Override
    public void writeTo(Writer w, Charset charset) throws IOException {
        Reader r = getReader(charset);
        try {
            GridUtil.copy(r, w);
        } finally {
            r.close();
        }
    }

    @Override
    public void readFrom(Reader r) throws IOException {
        readFrom(r, null);
    }

    @Override
    public void readFrom(Reader r, Charset charset) throws IOException {
        Writer w = getWriter(charset);
        try {
            GridUtil.copy(r, w);
        } finally {
            w.close();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName() + '@' + Integer.toHexString(hashCode()));
        sb.append("(size=").append(getSize()).append(")");
        return sb.toString();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields are read in the order writeExternal writes them: update time, then byte count,
        // then content.
        long uppdated = in.readLong();
        long size = in.readLong();
        int len = 0;
        OutputStream os = getOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // Copies until the announced byte count is used up or input ends; e.g. size 10000
            // takes one 8192-byte read leaving 1808, then a second read of 1808 brings it to 0. A
            // negative count, as from an ELob with no file, copies nothing.
            while (size > 0 && (len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                size -= len;
            }
        } finally {
            os.close();
            // The update time is assigned only after the target stream is closed, and even if
            // copying failed.
            this.updated = uppdated;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(getUpdated());
        // The size goes before the content so readExternal knows how many bytes to consume.
        out.writeLong(getSize());
        int len = 0;
        InputStream is = getInputStream();
        try {
            byte[] buffer = new byte[8192];
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            is.close();
        }
    }

    /**
     * Hook called after readFrom(InputStream) writes content; it does nothing here.
     */
    protected void touch() {
    }
}
