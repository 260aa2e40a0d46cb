package com.obvefen.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of MIME type related utility methods
 */
public abstract class MimeUtil {
    private static final Logger LOG = LoggerFactory.getLogger(MimeUtil.class.getName());

    private static MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();

    private MimeUtil() {
    }

    /**
     * Returns the most accurate mime-type (as returned by tika) of the given byte array
     *
     * @param content the byte array; must not be null
     * @return resolved mime-type (may be null)
     */
    public static String getMimeType(byte[] content) {
        ByteArrayInputStream bais = new ByteArrayInputStream(content);
        return getMimeType(bais);
    }

    private static Tika tika = new Tika();

    /**
     * Returns the most accurate mime-type (as returned by tika) of the given file's contents
     *
     * @param contentIs input stream
     * @return resolved mime-type
     */
    public static String getMimeType(InputStream contentIs) {
        String mimeType = null;
        Metadata metadata = new Metadata();
        try {
            mimeType = tika.detect(TikaInputStream.get(contentIs), metadata);
        } catch (IOException e) {
            LOG.error("Error detecting mime type using tika", e);
        }
        return mimeType;
    }

    public static String getMimeType(InputStream contentIs, String filename) {
        String mimeType = null;
        Metadata metadata = new Metadata();
        metadata.set("resourceName", filename);
        try {
            mimeType = tika.detect(TikaInputStream.get(contentIs), metadata);
        } catch (IOException e) {
            LOG.error("Error detecting mime type using tika", e);
        }
        return mimeType;
    }

    /**
     * Returns the preferred file extension for the given mime-type.
     *
     * @param mimeType mime-type; must not be null
     * @return extension (without dot); null if not found
     */
    public static String getMimeTypeExtension(String mimeType) {
        String extension = null;
        try {
            MimeType m = mimeTypes.getRegisteredMimeType(mimeType);
            extension = m != null ? m.getExtension() : null;
            if (extension != null && extension.length() > 0 && extension.charAt(0) == '.') {
                extension = extension.substring(1);
            }
        } catch (MimeTypeException e) {
            LOG.debug("Could not get the preferred MimeType extension", e);
        }
        return extension;
    }

    /**
     * Returns a particular parameter of a content type header value
     *
     * @param contentType  content type header value; null ok
     * @param param        parameter name; null ok
     * @param defaultValue value to return if the parameter is not found
     * @return parameter value; defaultValue if not found
     */
    public static String getContentTypeParameter(String contentType, String param, String defaultValue) {
        if (contentType == null || param == null) {
            return defaultValue;
        }
        for (String p : contentType.split(";")) {
            if (p.trim().startsWith(param + "=")) {
                String[] pv = p.split("=", 2);
                if (pv.length > 1) {
                    String result = pv[1];
                    if (result == null) {
                        result = "";
                    }
                    // strip enclosing quotes
                    if (result.length() > 0 && result.charAt(0) == '\"') {
                        result = result.substring(1);
                    }
                    if (result.length() > 0 && result.charAt(result.length() - 1) == '\"') {
                        result = result.substring(0, result.length() - 1);
                    }
                    return result;
                }
            }
        }
        return defaultValue;
    }

    protected static InputStream closeStream(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            in.close();
        } catch (Exception ignore) {
        }
        return null;
    }

    private static SortedMap<String, Set<String>> fileTypeMimeMap = new TreeMap<>();

    public static final String OBVEFEN_FILE_TYPES = "obvefen.upload.file.types";
    public static final String OBVEFEN_FILE_TYPE = "obvefen.upload.file.type";

    public static void addFileTypeMimes(String fileType,
                                        String mimeTypeList) {
        if (null == fileType || 0 == fileType.trim().length()) {
            return;
        }

        if (null != mimeTypeList && mimeTypeList.trim().length() > 0) {
            for (String mime : mimeTypeList.trim().split(","))  {
                mime = mime.trim().toLowerCase();
                Set<String> mimes = fileTypeMimeMap.get(fileType);
                if (mimes == null) {
                    mimes = new HashSet<>();
                    fileTypeMimeMap.put(fileType, mimes);
                }
                mimes.add(mime);
            }
        } else {
            LOG.warn("The upload control file type: {} was configured but has no mime types.  It will be ignored.", fileType);
        }
    }

    /**
     * Get the list of file types in alphabetical order with the selected file types first in alphabetical order.
     * @param selectedFileTypes selected file types
     */
    public static List<String> getDetectableFileTypesWithSelectedFirst(List<String> selectedFileTypes) {

        List<String> orderedFileTypes = new ArrayList<>(fileTypeMimeMap.size());

        // First add the selected file types (in alphabetical order)...
        TreeSet<String> orderedSet = new TreeSet<>();
        for (String selectedFileType : selectedFileTypes)  {
            if (fileTypeMimeMap.containsKey(selectedFileType)) {
                orderedSet.add(selectedFileType);
            }
        }
        for (String ft : orderedSet) {
            orderedFileTypes.add(ft);
        }

        // ...Then add the remaining file types (already in alphabetical order)
        for (String ft : fileTypeMimeMap.keySet()) {
            if (!orderedSet.contains(ft)) {
                orderedFileTypes.add(ft);
            }
        }
        return orderedFileTypes;
    }

    /**
     * Returns whether or not any of the mime types are included in any of the allowed file types.  Returns
     * false if there are no mime types or there are no allowed file types.
     * @return True if one or more mime types is included in the allowed file types.
     */
    public static boolean areMimeTypesInAllowedFileTypes(List<String> mimeTypes,
                                                         List<String> allowedFileTypes) {
        if ((null == allowedFileTypes) || (0 == allowedFileTypes.size())) {
            return false;
        }

        for (String mimeType : mimeTypes) {
            for (String fileType : allowedFileTypes) {
                Set<String> allowedMimes = fileTypeMimeMap.get(fileType);
                if (allowedMimes == null) {
                    continue;
                }
                if (allowedMimes.contains(mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }
}
