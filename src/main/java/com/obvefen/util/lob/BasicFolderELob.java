/*
 * Keeps a zip-style archive in two forms: the packed bytes reached through the subclass's
 * getInputStream()/getOutputStream(), and an expanded working folder on disk whose files are read
 * and written by relative path. expand()/expandFrom() unpack the archive into a fresh temporary
 * folder and capture its manifest. compress()/compressTo() pack the folder back, writing the
 * manifest first. Path-based accessors resolve names against the folder and expand the archive on
 * demand when no folder is assigned yet. The manifest is cached once read or created, and delete()
 * clears it together with the folder.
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
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Zip Lobs.
 *
 */
public abstract class BasicFolderELob extends BasicELob implements ZipELob {

  private static final Logger logger = LoggerFactory.getLogger(BasicFolderELob.class);

    /**
     * Strips the last extension from the path, e.g. "out/data.zip" becomes "out/data"; a path with
     * no dot, or whose only dot is at index 0, throws.
     */
    public static File getFolderFromFile(File file) {
        String folderPath = file.getPath();
        int i = folderPath.lastIndexOf(".");
        if (i > 0) {
            folderPath = folderPath.substring(0, i);
            return new File(folderPath);
        }
        throw new IllegalStateException("Zip file name must have an extension " + file);
    }

    /**
     * Working folder; assigned lazily by getFolder(true) and replaced by expandFrom().
     */
    private File folder;

    /**
     * Cached manifest; null until it is read from the archive, set, created on demand, or taken
     * from an expanded jar stream.
     */
    private Manifest manifest;

    public BasicFolderELob() {}

    public BasicFolderELob(File folder) {
        this.folder = folder;
    }

    @Override
    public long getUpdated() {
        // Reports the later of the stored update time and the folder's modification time, so edits
        // in the working folder make the object look newer.
        long updated = super.getUpdated();
        if (getFolder() != null && getFolder().exists()) {
            long folderUpdated = getFolder().lastModified();
            if (folderUpdated > updated) {
                updated = folderUpdated;
            }
        }
        return updated;
    }

    @Override
    public File getFolder() {
        return getFolder(false);
    }

    /**
     * Allocates a temporary folder path only when none is assigned and create is true. An assigned
     * folder that does not exist on disk is created even when create is false, and a failing
     * mkdirs() throws.
     */
    public File getFolder(boolean create) {
        if (folder == null && create) {
            folder = GridUtil.getTempFile("", "xsds_");
        }
        if (folder != null && !folder.exists()) {
            logger.debug("Creating ZipELob folder {} ...", folder);
            if (!folder.mkdirs()) {
                throw new IllegalStateException("Could not create folder: " + folder);
            }
        }
        return folder;
    }

    @Override
    public void setFolder(File folder) {
        // Because getFolder() creates a missing assigned folder, this check throws whenever a
        // folder has already been assigned and could be created.
        if (getFolder() != null && getFolder().exists()) {
            throw new IllegalStateException("Cannot set folder: there is one already set " + getFolder());
        }
        this.folder = folder;
    }

    public File getFile(String path) throws IOException {
        return getFile(path, false);
    }

    /**
     * Returns the path itself if it already exists relative to the working directory; otherwise it
     * resolves the path inside the working folder. With no folder assigned, the archive is
     * expanded first, and a temporary folder is allocated if expansion produced none. With create
     * true, missing parent directories are made, but the file itself is not created.
     */
    public File getFile(String path, boolean create) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            return file;
        }
        File folder = getFolder(false);
        if (folder == null) {
            expand();
            folder = getFolder(true);
        }
        file = new File(folder, path);
        if (!file.exists() && create && file.getParentFile() != null && !file.getParentFile().exists()) {
            logger.debug("Creating ZipELob folder {} ...", folder);
            if (!file.getParentFile().mkdirs()) {
                throw new IllegalStateException("Could not create folder: " + file);
            }
        }
        return file;
    }

    protected File createFile() {
        return GridUtil.getTempFile("zip", "elob_");
    }

    /**
     * Removes the working folder and its contents. The field keeps pointing at the now-missing
     * path, so a later getFolder() recreates it empty.
     */
    public void deleteFolder() throws IOException {
        File folder = getFolder();
        if (folder != null && folder.exists()) {
            logger.debug("Deleting ZipELob folder {} ...", folder);
            FileUtils.deleteQuietly(folder);
            folder.delete();
        }

    }

    @Override
    public Manifest getManifest() throws IOException {
        return getManifest(false);
    }

    @Override
    public Manifest getManifest(boolean create) throws IOException {
        // Consulted only while no manifest is cached: the archive is scanned entry by entry, and
        // the manifest entry, matched case-insensitively, is parsed. If the archive does not exist
        // or has no manifest and create is true, an empty one is made.
        if (manifest == null) {
            if (exists()) {
                InputStream is = getInputStream();
                ZipInputStream zis = new ZipInputStream(is);
                try {
                    ZipEntry entry = zis.getNextEntry();
                    while (entry != null) {
                        try {
                            if (JarFile.MANIFEST_NAME.equalsIgnoreCase(entry.getName())) {
                                logger.debug("Reading MANIFEST.MF from ZipELob file ...");
                                Manifest mf = new Manifest();
                                mf.read(zis);
                                setManifest(mf);
                            }
                        } finally {
                            // Each entry is closed even if parsing fails, so the stream is
                            // positioned at the next entry.
                            zis.closeEntry();
                        }
                        entry = zis.getNextEntry();
                    }
                } finally {
                    zis.close();
                }
            }
            if (manifest == null && create) {
                logger.debug("Creating new MANIFEST.MF ZipELob file ...");
                setManifest(new Manifest());
            }
        }
        return manifest;
    }

    public void setManifest(Manifest mf) {
        // Adds Manifest-Version 1.0 when absent; a null argument clears the cached manifest, and
        // touch() is called either way.
        if (mf != null && !mf.getMainAttributes().containsKey(Attributes.Name.MANIFEST_VERSION)) {
            mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        }
        this.manifest = mf;
        touch();
    }

    /**
     * Extension filter handed to FileUtils.iterateFiles; null matches every file.
     */
    private String[] extensions = null;

    public String[] getExtensions() {
        return this.extensions;
    }

    public void setExtensions(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public Iterator<String> iterator() {
        // Expands the archive first when no folder is assigned; IOException is rethrown unchecked
        // because Iterator methods cannot throw it.
        if (getFolder() == null) {
            try {
                expand();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        final File folder = getFolder();
        return new Iterator<String>() {

            private Iterator<File> fileIterator = FileUtils.iterateFiles(folder, extensions, true);

            @Override
            public boolean hasNext() {
                return fileIterator.hasNext();
            }

            @Override
            public String next() {
                throw new UnsupportedOperationException("Do not use this iterator. It doesn't work on Windows");
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Walks the folder field directly, without expanding the archive or creating the folder.
     */
    public Iterator<File> getFiles() {
        return FileUtils.iterateFiles(folder, extensions, true);
    }

    @Override
    public void expand() throws IOException {
        // A missing archive leaves the current folder untouched.
        if (!exists()) {
            return;
        }

        InputStream is = getInputStream();
        try {
            expandFrom(is);
        } finally {
            is.close();
        }
    }

    @Override
    public void expandFrom(InputStream is) throws IOException {
        boolean shouldClose = false;
        ZipInputStream zin = null;
        // An existing zip or jar stream is used as is and left open for the caller. Any other
        // stream is wrapped in a verifying JarInputStream, which is closed here.
        if (is instanceof JarInputStream) {
            zin = ((ZipInputStream) is);
        } else if (is instanceof ZipInputStream) {
            zin = (ZipInputStream) is;
        } else {
            zin = new JarInputStream(is, true);
            shouldClose = true;
        }
        // The field is cleared so getFolder(true) allocates a new temporary folder rather than
        // unzipping over the old one, which is deleted afterwards.
        File oldFolder = getFolder();
        folder = null;
        File folder = getFolder(true);
        try {
            logger.debug("Expanding ZipELob file to folder {} ...", folder);
            GridUtil.unzip(zin, folder);
        } finally {
            if (shouldClose) zin.close();
            // A jar stream yields the manifest it parsed, possibly null, and that replaces any
            // cached one.
            if (zin instanceof JarInputStream) {
                this.manifest = ((JarInputStream) zin).getManifest();
            }
            if (oldFolder != null && oldFolder.exists()) {
                logger.debug("Removing old ZipELob folder {} ...", oldFolder);
                FileUtils.deleteDirectory(oldFolder);
            }
        }
    }

    @Override
    public void compress() throws IOException {
        OutputStream os = getOutputStream();
        try {
            compressTo(os);
        } finally {
            os.close();
        }
    }

    @Override
    public void compressTo(OutputStream os) throws IOException {
        boolean shouldClose = false;
        ZipOutputStream zout = null;
        // A zip or jar stream supplied by the caller is written into and left unfinished and open.
        // Otherwise a JarOutputStream is created with the manifest that getManifest(true) reads or
        // creates, and it is finished and closed here.
        if (os instanceof JarOutputStream) {
            zout = ((JarOutputStream) os);
        }
        if (os instanceof ZipOutputStream) {
            zout = (ZipOutputStream) os;
        } else {
            zout = new JarOutputStream(os, getManifest(true));
            shouldClose = true;
        }

        try {
            // Packs the folder as currently assigned; getFolder() here never allocates a new one.
            File folder = getFolder();
            logger.debug("Compressing ZipELob folder {} ...", getFolder());
            GridUtil.zipDirectory(zout, folder);
        } finally {
            if (shouldClose) {
                zout.finish();
                zout.close();
            }
        }
    }

    @Override
    public void delete() throws IOException {
        // Removes the working folder and cached manifest; the base delete() does nothing.
        logger.debug("Deleting ZipELob ...");
        deleteFolder();
        this.manifest = null;
        super.delete();
    }

    @Override
    public InputStream getInputStream(String path) throws IOException {
        File file = getFile(path, false);
        if (file != null) return buffered(new FileInputStream(file));
        return new NullInputStream(0);
    }

    public InputStream getInputStream(File file) throws IOException {
        if (file != null) return buffered(new FileInputStream(file));
        return new NullInputStream(0);
    }

    @Override
    public OutputStream getOutputStream(String path) throws IOException {
        // create is true, so missing parent directories inside the folder are made before the file
        // is opened.
        File file = getFile(path, true);
        if (file != null) return buffered(new FileOutputStream(file));
        return new NullOutputStream();
    }

    @Override
    public Reader getReader(String path) throws IOException {
        return getReader(path, null);
    }

    /**
     * A null charset means the platform default; the reader is buffered on top of
     * getInputStream(path).
     */
    @Override
    public Reader getReader(String path, Charset charset) throws IOException {
        if (charset == null) charset = Charset.defaultCharset();
        InputStream is = getInputStream(path);
        InputStreamReader isr = new InputStreamReader(is, charset);
        return buffered(isr);
    }

    @Override
    public Writer getWriter(String path) throws IOException {
        return getWriter(path, null);
    }

    @Override
    public Writer getWriter(String path, Charset charset) throws IOException {
        if (charset == null) charset = Charset.defaultCharset();
        OutputStream os = getOutputStream(path);
        OutputStreamWriter osw = new OutputStreamWriter(os, charset);
        return buffered(osw);
    }

    @Override
    public synchronized void writeTo(String path, OutputStream os) throws IOException {
        InputStream is = getInputStream(path);
        try {
            GridUtil.copy(is, os);
        } finally {
            is.close();
        }
    }

    @Override
    public synchronized void readFrom(String path, InputStream is) throws IOException {
        OutputStream os = getOutputStream(path);
        try {
            GridUtil.copy(is, os);
        } finally {
            os.close();
            touch();
        }
    }

    @Override
    public void writeTo(String path, Writer w) throws IOException {
        writeTo(path, w, null);
    }

    @Override
    public void writeTo(String path, Writer w, Charset charset) throws IOException {
        if (charset == null) charset = Charset.defaultCharset();
        Reader r = getReader(path, charset);
        try {
            GridUtil.copy(r, w);
        } finally {
            r.close();
        }
    }

    @Override
    public void readFrom(String path, Reader r) throws IOException {
        readFrom(path, r, null);
    }

    @Override
    public void readFrom(String path, Reader r, Charset charset) throws IOException {
        if (charset == null) charset = Charset.defaultCharset();
        Writer w = getWriter(path, charset);
        try {
            GridUtil.copy(r, w);
        } finally {
            w.close();
        }
    }
}
