/*
 * Exercises large-object storage. FolderELob keeps files in a working folder and packs them with a
 * manifest into a zip file, FileELob holds one file and carries its content through Java
 * serialization, and GridUtil.unzip extracts zip streams into a folder. Before each test
 * GridUtil's temp folder is pointed at a fresh JUnit temp directory, which the startsWith checks
 * rely on.
 */
package com.obvefen.util.lob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LobTest {

    @TempDir
    Path dir;

    @BeforeEach
    void tempFolder() {
        // Set before every test because lobs created without an explicit folder or file end up in
        // the temp folder, as the startsWith checks show.
        GridUtil.setTempFolder(dir.toFile());
    }

    @Test
    void folderCompressedThenExpandedByAnother() throws Exception {
        File zip = dir.resolve("forms.zip").toFile();
        // Writes a text entry in a subfolder and a binary entry, then sets a manifest attribute,
        // all before compress.
        FolderELob written = new FolderELob(dir.resolve("work").toFile(), zip);
        try (Writer w = written.getWriter("docs/readme.txt", StandardCharsets.UTF_8)) {
            w.write("hello");
        }
        written.readFrom("data.bin", new ByteArrayInputStream(new byte[] {1, 2, 3}));
        written.getManifest(true).getMainAttributes().putValue("Created-By", "LobTest");
        // compress packs the folder contents and manifest into the zip file given to the
        // constructor.
        written.compress();
        assertTrue(zip.length() > 0);

        // With a null folder, expand unpacks into a new folder under the temp folder, as the final
        // startsWith check shows.
        FolderELob read = new FolderELob(null, zip);
        read.expand();
        assertEquals("LobTest", read.getManifest().getMainAttributes().getValue("Created-By"));
        StringWriter text = new StringWriter();
        read.writeTo("docs/readme.txt", text, StandardCharsets.UTF_8);
        assertEquals("hello", text.toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        read.writeTo("data.bin", bytes);
        assertEquals(3, bytes.size());
        assertTrue(read.getFolder().toPath().startsWith(dir));

        // delete also removes the zip file.
        read.delete();
        assertFalse(zip.exists());
    }

    @Test
    void fileLobSerializesItsContent() throws Exception {
        FileELob lob = new FileELob(dir.resolve("a.txt").toFile());
        lob.readFrom(new StringReader("content"), StandardCharsets.UTF_8);
        // Size counts bytes written, 7 for "content" in UTF-8.
        assertEquals(7, lob.getSize());

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
            out.writeObject(lob);
        }
        FileELob copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buffer.toByteArray()))) {
            // Deserializing restores the content into a file under the temp folder, so the copy
            // reads back "content".
            copy = (FileELob) in.readObject();
        }
        StringWriter text = new StringWriter();
        copy.writeTo(text, StandardCharsets.UTF_8);
        assertEquals("content", text.toString());
        assertTrue(copy.getFile().toPath().startsWith(dir));

        // An empty FileELob reports size -1 and an input stream already at end of data.
        assertEquals(-1, new FileELob().getSize());
        assertEquals(-1, new FileELob().getInputStream().read());
    }

    @Test
    void unzipRefusesEntriesOutsideTheFolderAndEmptyStreams() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // An entry named ../evil.txt resolves outside the target folder; unzip must throw and
            // write nothing there.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
        }
        File target = Files.createDirectory(dir.resolve("target")).toFile();
        assertThrows(java.io.IOException.class,
                () -> GridUtil.unzip(new ZipInputStream(new ByteArrayInputStream(zip.toByteArray())), target));
        assertFalse(dir.resolve("evil.txt").toFile().exists());
        // A stream with no entries is also refused with IOException.
        assertThrows(java.io.IOException.class,
                () -> GridUtil.unzip(new ZipInputStream(new ByteArrayInputStream(new byte[0])), target));
    }
}
