/*
 * Stores the content in one file: reads open it, writes truncate it, and a temporary file is
 * allocated on the first write when none is assigned. Reading with no file gives an empty stream
 * or reader instead of failing. delete() forgets the file, so the next write allocates a new one.
 */
package com.obvefen.util.lob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.io.input.NullReader;

/**
 * An ELob backed by a single file.
 *
 */
public class FileELob extends BasicELob {

  private static final long serialVersionUID = 1L;

    private File file;

    public FileELob() {}

    /**
     * Passing null allocates a temporary file at once, whereas the no-argument constructor leaves
     * the file unset until a write.
     */
    public FileELob(File file) {
        if (file == null) file = createFile();
        this.file = file;
    }

    public File getFile() {
        return getFile(false);
    }

    public File getFile(boolean create) {
        if (file == null && create) file = createFile();
        return file;
    }

    protected File createFile() {
        return GridUtil.getTempFile();
    }

    @Override
    public boolean exists() {
        return file != null && file.exists();
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public String getName() {
        if (file != null) return file.getName();
        return null;
    }

    @Override
    public long getSize() {
        // -1 means no file is assigned; an assigned but missing file reports 0 through
        // File.length().
        if (file != null) return file.length();
        return -1;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (file != null) return buffered(new FileInputStream(file));
        return new NullInputStream(0);
    }

    @Override
    public Reader getReader(Charset charset) throws IOException {
        if (file == null) return new NullReader(0);
        if (charset == null) charset = Charset.defaultCharset();
        FileInputStream fis = new FileInputStream(getFile(true));
        InputStreamReader isr = new InputStreamReader(fis, charset);
        return buffered(isr);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Unlike getInputStream(), this returns an unbuffered stream.
        return newOutputStream();
    }

    @Override
    public Writer getWriter(Charset charset) throws IOException {
        if (charset == null) charset = Charset.defaultCharset();
        // Writing allocates the file if needed, unlike getReader, which returns an empty reader
        // when no file is assigned.
        FileOutputStream fos = new FileOutputStream(getFile(true));
        OutputStreamWriter osw = new OutputStreamWriter(fos, charset);
        return buffered(osw);
    }

    protected OutputStream newOutputStream() throws IOException {
        FileOutputStream os = new FileOutputStream(getFile(true));
        return os;
    }
    @Override
    public void delete() throws IOException {
        if (file != null && file.exists()) {
            // If the file cannot be deleted now, it is scheduled for deletion at JVM exit; the
            // field is cleared in either case.
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
        file = null;
    }
}
