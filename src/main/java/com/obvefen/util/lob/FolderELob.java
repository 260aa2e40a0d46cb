/*
 * Pairs a packed archive file with the expanded working folder from its base class and keeps them
 * in step. getInputStream() first recompresses the folder into the file whenever the folder is
 * newer, and getOutputStream() writes the file directly. Existence and size refer to the archive
 * file, and delete() removes both it and the folder.
 */
package com.obvefen.util.lob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.NullInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A FolderBlob is a disk files container similar to jar/zip files.
 *
 */
public class FolderELob extends BasicFolderELob {

    private static final Logger LOG = LoggerFactory.getLogger(FolderELob.class);

    private File file;

    public FolderELob() {}

    public FolderELob(File folder) {
        super(folder);
    }

    public FolderELob(File folder, File file) {
        super(folder);
        this.file = file;
    }

    public File getFile() {
        return getFile(false);
    }

    public File getFile(boolean create) {
        if (file == null && create) file = createFile();
        return file;
    }

    @Override
    public File getFile(String path) {
        return getFile(path, false);
    }

    /**
     * Unlike the base version, a missing folder is never filled by expanding the archive: with
     * create false this returns null, which getInputStream(String) turns into an empty stream.
     */
    @Override
    public File getFile(String path, boolean create) {
        File file = new File(path);
        if (file.exists()) {
            return file;
        }
        File folder = getFolder(create);
        if (folder == null) {
            return null;
        }
        file = new File(folder, path);
        if (!file.exists() && create && file.getParentFile() != null && !file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                throw new IllegalStateException("Could not create file path: " + file);
            }
        }
        return file;
    }

    @Override
    protected File createFile() {
        return GridUtil.getTempFile("zip", "xsds_");
    }

    /**
     * Compares getUpdated(), which includes the folder's modification time when the folder exists,
     * with the file's: e.g. folder 2000 and file 1000 gives true. With no file it is true whenever
     * an update time is known; with neither, -1 < -1 is false.
     */
    public boolean isModified() {
        long updated = getUpdated();
        long fileUpdated = -1;
        if (getFile() != null) {
            fileUpdated = getFile().lastModified();
        }
        return fileUpdated < updated;
    }

    @Override
    public boolean exists() throws IOException {
        return getFile() != null && getFile().exists();
    }

    @Override
    public void expand() throws IOException {
        if (getFile() == null) {
          return;
        }
        // Expansion still proceeds: the getInputStream() call inside super.expand() compresses the
        // dirty folder into the file before it is unpacked again.
        if (isModified()) {
            LOG.warn("The working folder is dirty. Ignoring...");
        }
        super.expand();
    }

    @Override
    public void delete() throws IOException {
      super.delete();
      FileUtils.deleteQuietly(file);
      file = null;
    }

    @Override
    public long getSize() {
        if (file != null) return file.length();
        return -1;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        FileOutputStream fos = new FileOutputStream(getFile(true));
        return buffered(fos);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (isModified()) {
            compress();
        }
        if (getFile() != null) return buffered(new FileInputStream(file));
        return new NullInputStream(0);
    }
}
