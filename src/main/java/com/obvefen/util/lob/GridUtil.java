package com.obvefen.util.lob;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for unzipping to a folder, zipping files or trees, copying streams and naming
 * temp files. The temp folder is a static field shared by every caller.
 */
public class GridUtil {

    private static final int BUFFER = 32192;

    /**
     * Write the contents of the ZipInputStream <code>zin</code> to the directory
     * named <code>folder</code>.
     *
     * @param zin the inputstream
     * @param folder the folder to write to
     *
     * @throws java.io.IOException if <code>folder</code> does not exist or is not
     *  a folder, if an entry would be written outside <code>folder</code> or if
     *  there is a problem writing.
     */
    public static void unzip(ZipInputStream zin, File folder) throws IOException {
        if (!folder.exists()) {
            throw new IOException("Base folder does not exist");
        }
        if (!folder.isDirectory()) {
            throw new IOException("Base folder must be a folder");

        }
        // The first entry is read before the loop so that a stream with no entries fails with an
        // IOException instead of silently writing nothing.
        ZipEntry ze = zin.getNextEntry();
        if (ze == null) {
            throw new IOException("Not a zip file or empty zip file");
        }
        // Both paths are canonical, so ".." segments and symbolic links are resolved before the
        // containment check.
        String basePath = folder.getCanonicalPath();
        for (; ze != null; ze = zin.getNextEntry()) {
            File entryFile = new File(folder, ze.getName());
            // Reject entries that would end up outside the base folder.
            String entryPath = entryFile.getCanonicalPath();
            // The separator suffix is needed: with base "/tmp/a", a bare prefix test would accept
            // "/tmp/ab/x". An entry that resolves to the base folder itself, such as "x/..", is
            // allowed.
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                throw new IOException("Zip entry outside base folder: " + ze.getName());
            }
            if (ze.isDirectory()) {
                entryFile.mkdirs();
            } else {
                unzipEntry(zin, entryFile.getAbsolutePath());
            }
            zin.closeEntry();
        }
    }

    /**
     * Write a zip entry to the file provided.
     * <p/>
     * Will create any necessary parent directories.
     *
     * @param zin the input stream
     * @param path the file to write to
     *
     * @throws java.io.IOException if there is a problem closing or writing the file
     */
    public static void unzipEntry(ZipInputStream zin, String path) throws IOException {
        // Create any parent directories.
        File f = new File(path);
        // getParentFile is null when the path has no parent part, and then nothing is created.
        if (f.getParentFile() != null) {
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
        }
        // open a buffered output stream to write the data
        OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            byte b[] = new byte[512];
            int len = 0;
            // ZipInputStream.read returns -1 at the end of the current entry, so only this entry
            // is copied.
            while ((len = zin.read(b)) != -1) {
                out.write(b, 0, len);
            }

        } finally {
            // Only the file stream is closed. zin stays open so the caller can move on to the next
            // entry.
            out.close();
        }
    }

    /**
     * Changing this with setTempFolder affects every later getTempFile call in the process.
     */
    private static File tempFolder = new File(System.getProperty("java.io.tmpdir"));

    public static void setTempFolder(File folder) {
        tempFolder = folder;
    }

    /**
     * Only a File path is built; nothing is created on disk.
     */
    public static File getTempFile() {
        return getTempFile(null, null);
    }

    public static File getTempFile(String extension) {
        return getTempFile(extension, null);
    }

    /**
     * Create a unique Grid file
     * <p/>
     * The name of this file is a UUID
     *
     * @param extension the file extension, defaults to "tmp"
     * @param prefix the file name prefix, defaults to ""
     * @return the file.
     */
    public static File getTempFile(String extension, String prefix) {
        if (prefix == null) {
            prefix = "";
        }
        if (extension == null) {
            extension = "tmp";
        }
        // For example, prefix "bpm-" and extension "zip" give "bpm-<uuid>.zip". An empty extension
        // gives no trailing dot.
        String tempFileName = prefix + UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
        return new File(tempFolder, tempFileName);
    }

    /**
     * Copy stream `is` to stream `out`. Neither stream is closed.
     *
     * @param is the input stream
     * @param out the output stream
     *
     * @throws java.io.IOException if a problem reading or writing
     */
    public static void copy(InputStream is, OutputStream out) throws IOException {
        int i = 0;
        byte buffer[] = new byte[BUFFER];
        // A read of 0 bytes does not end the loop; only -1 does.
        while ((i = is.read(buffer)) > -1) {
            out.write(buffer, 0, i);
        }
    }

    /**
     * Copy reader `r` to writer `w`. Neither stream is closed.
     *
     * @param r the inputstream
     * @param w the outputstream
     * @throws java.io.IOException if a problem reading or writing
     */
    public static void copy(Reader r, Writer w) throws IOException {
        int i = 0;
        char buffer[] = new char[BUFFER];
        while ((i = r.read(buffer)) > -1) {
            w.write(buffer, 0, i);
        }
    }

    /**
     * Recursively zip a file.
     *
     * No-op if the file does not exist or its path contains ".svn".
     *
     * @param zout the output stream (does not need to be buffered)
     * @param f the file or directory
     *
     * @throws java.io.IOException if there is a problem writing
     */
    public static void zip(ZipOutputStream zout, File f) throws IOException {
        zip(zout, f, null);
    }

    /**
     * Recursively zip a file, placing its entries under <code>prefix</code>
     * (no prefix if <code>null</code>).
     */
    public static void zip(ZipOutputStream zout, File f, String prefix) throws IOException {
        if (!f.exists()) {
            return;
        }
        // The whole path is tested, so every file under a ".svn" folder is skipped, along with any
        // name that contains ".svn".
        if(f.getPath().contains(".svn")){
            return;
        }
        //  If dir must end in /
        if (f.isDirectory()) {
            // A trailing "/" is what marks a ZipEntry as a directory.
            ZipEntry ze = new ZipEntry((prefix == null ? "" : prefix) + f.getName() + "/");
            zout.putNextEntry(ze);
            // The prefix grows with each level, so a/b/c.txt yields the entries "a/", "a/b/" and
            // "a/b/c.txt".
            prefix = prefix == null ? f.getName() + "/" : prefix + f.getName() + "/";
            //  For each child
            File[] fs = f.listFiles();
            for (File f1 : fs) {
                zip(zout, f1, prefix);
            }
        } else {
            ZipEntry ze = new ZipEntry((prefix == null ? "" : prefix) + f.getName());
            zout.putNextEntry(ze);
            FileInputStream fis = new FileInputStream(f);
            BufferedInputStream bis = new BufferedInputStream(fis);
            try {
                // copy leaves zout open so that further entries can follow. The next putNextEntry
                // closes this entry.
                copy(bis, zout);
            } finally {
                bis.close();
                fis.close();
            }
        }
    }

    /**
     * Zip all the contents of a directory (but not directory itself).
     *
     * No-op if the directory is <code>null</code> or does not exist.
     *
     * @param zout the stream to receive the zipped info
     * @param dir the directory who's children are to be zipped.
     *
     * @throws java.io.IOException if there is a problem writing
     */
    public static void zipDirectory(ZipOutputStream zout, File dir) throws IOException {
        if (dir == null || !dir.exists()) {
            return;
        }
        //  For each child
        File[] fs = dir.listFiles();
        // Each child is zipped with no prefix, so the directory's own name never appears in the
        // entry names.
        for (File f1 : fs) {
            zip(zout, f1);
        }
    }
}
