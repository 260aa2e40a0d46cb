/*
 * Wraps a semantic version built from a version and an optional revision, the revision becoming
 * build metadata: ("1.2.3", "abc") parses "1.2.3+abc", while a null or empty revision adds
 * nothing.
 */
package com.obvefen.util;

import com.vdurmont.semver4j.Semver;

import org.springframework.util.StringUtils;

public class Version extends Semver {

    private static Version THIS;

    @Deprecated
    public static Version get() {
        if (THIS == null)
            throw new IllegalStateException();
        return THIS;
    }

    private static String toSemver(String version, String revision) {
        if (!StringUtils.isEmpty(revision))
            revision = "+" + revision;
        else
            revision = "";
        return version + revision;
    }

    public Version(String version, String revision) {
        super(toSemver(version, revision));
        // Each new instance replaces the one get returns; before any is built, get throws
        // IllegalStateException.
        Version.THIS = this;
    }

    public String getVersion() {
        return getMajor() + "." + getMinor() + "." + getPatch();
    }

    public String getRevision() {
        return getBuild();
    }

    @Override
    public String toString() {
        return getOriginalValue();
    }
}
