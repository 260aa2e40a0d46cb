package com.obvefen.util.lob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.jar.Manifest;

/**
 * An ELob held as a zip archive. Per the notes below, it is either expanded on the file system or
 * compressed, and getManifest behaves differently in each state.
 */
public interface ZipELob extends ELob, Iterable<String> {

    /**
     * Get the zip Manifest.
     *
     * When the E-lob is uncompressed (file system) this method will construct a
     * default manifest if there is no local manifest file. This manifest will be
     * constructed from the file mime-types for the current platform but will only
     * contain correct values for the current platform. In most cases this will
     * work fine. If other platforms are needed we should expand the Manifest class
     * to contain those types.
     *
     * This method will return <code>null</code> if the archive is compressed and
     * there a manifest file is not included within that archive. If the intent of
     * the user was to create the manifest - on the fly, 'expand' the archive first.
     *
     * @return the manifest or <code>null</code>
     *
     * @throws java.io.IOException if a problem reading from the store.
     */
    public Manifest getManifest() throws IOException;

    /**
     * Get the zip Manifest.
     *
     * When the E-lob is uncompressed (file system) this method will construct a
     * default manifest if there is no local manifest file. This manifest will be
     * constructed from the file mime-types for the current platform but will only
     * contain correct values for the current platform. In most cases this will
     * work fine. If other platforms are needed we should expand the Manifest class
     * to contain those types.
     *
     * If <code>force</code> is <code>true</code> then a manifest will always be
     * returned - even if there was not manifest store. In that case, the
     * default manifest mentioned above will be returned.
     *
     * @param force if <code>true</code> then return a default manifest if one is not stored.
     * @return the manifest or <code>null</code>
     *
     * @throws IOException if a problem reading from the store.
     */
    public Manifest getManifest(boolean force) throws IOException;

    /**
     * The filesystem location of the ELob
     *
     * @return the file, e.g., tmp/bpm-3eff0bf3-4e23-4a3d-a708-d43dc820ede9-temp
     */
    public File getFolder();

    /**
     * Set the dir for the Elob
     *
     * @param file the new dir
     */
    public void setFolder(File file);

    /**
     * Compress the LOB in place. There are no equivalent methods that take a
     * String file name. This is because a Zip ELob should ALWAYS be expanded.
     * e.g., The Manifest must always be accessible.
     *
     * @throws java.io.IOException if a problem compressing.
     */
    public void compress() throws IOException;

    public void compressTo(OutputStream sos) throws IOException;

    /**
     * Expanding is the step named above for getting a constructed default manifest when the
     * archive is compressed and holds no manifest file.
     */
    public void expand() throws IOException;

    /**
     * compressTo and expandFrom are stream forms of compress and expand. There is no form that
     * takes a String file name, in line with the note on compress.
     */
    public void expandFrom(InputStream sis) throws IOException;

    /**
     * Each character-based method has an overload that takes a Charset. Pass one whenever the
     * encoding of the stored content matters.
     */
    public void readFrom(String path, Reader reader) throws IOException;
    public void readFrom(String path, Reader reader, Charset cs) throws IOException;
    public void writeTo(String path, Writer writer) throws IOException;
    public void writeTo(String path, Writer writer, Charset cs) throws IOException;

    /**
     * These byte-stream methods involve no charset conversion, so they suit binary content.
     */
    public void readFrom(String path, InputStream bis) throws IOException;
    public void writeTo(String path, OutputStream bos) throws IOException;
    public Writer getWriter(String path) throws IOException;
    public Writer getWriter(String path, Charset cs) throws IOException;
    public Reader getReader(String path) throws IOException;
    public Reader getReader(String path, Charset cs) throws IOException;
    public OutputStream getOutputStream(String path) throws IOException;
    public InputStream getInputStream(String path) throws IOException;
}
