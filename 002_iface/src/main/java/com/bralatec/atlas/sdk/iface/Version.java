/*
 * Holds a four-part major.minor.revision.build version and fills it from ints, from a dotted
 * string or from a file. The file constructor first looks for a manifest Implementation-Version
 * line and, failing that, for a version attribute on a certificate element. Parsing is lenient:
 * any part that cannot be read keeps its default of 0, and no parse or read error escapes. The
 * three string forms are built lazily and cached, equals and hashCode use all four numbers, and
 * equalsMajorMinor uses only the first two.
 */
package com.bralatec.atlas.sdk.iface;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Version {
    private final static String MANIFEST_VERSION_STR = "Implementation-Version: ";

    private final static String PASSPORT_VERSION_STR = "<certificate ";
    private final static String PASSPORT_VERSION = "version=\"";

    /**
     * Each part is kept both as an int and as its text, and defaults to 0, so a partly parsed
     * version still prints and compares.
     */
    private int m_major = 0;
    private String m_major_str = "0";
    private int m_minor = 0;
    private String m_minor_str = "0";
    private int m_revision = 0;
    private String m_revision_str = "0";
    private int m_build = 0;
    private String m_build_str = "0";
    /**
     * Caches for toStringShort, toStringBrief and toString, null until the matching method is
     * first called.
     */
    private String m_version_short_str = null;
    private String m_version_brief_str = null;
    private String m_version_str = null;

    /**
     * Partial input fills only the leading parts; for example "2.5" gives 2.5.0.0.
     */
    public Version(String classVersion) {
        readVersion(classVersion);
    }

    public Version(int major, int minor, int revision, int build) {
        m_major = major;
        m_major_str = String.valueOf(major);
        m_minor = minor;
        m_minor_str = String.valueOf(minor);
        m_revision = revision;
        m_revision_str = String.valueOf(revision);
        m_build = build;
        m_build_str = String.valueOf(build);
    }

    public Version(int major, int minor) {
        m_major = major;
        m_major_str = String.valueOf(major);
        m_minor = minor;
        m_minor_str = String.valueOf(minor);
    }

    /**
     * Reads from a file path rather than parsing a version string; if the file cannot be opened,
     * every part stays 0.
     */
    public Version(String versionFile, int reserved) {
        // Only FileNotFoundException is caught at this level; read and close errors are swallowed
        // inside each pass.
        try {
            boolean done = false;
            {
                BufferedReader rd = new BufferedReader(new FileReader(versionFile));
                try {
                    String line;
                    while ((line = rd.readLine()) != null) {
                        if (line.indexOf(MANIFEST_VERSION_STR) >= 0) {
                            readVersion(line.substring(MANIFEST_VERSION_STR.length()));
                            done = true;
                            break;
                        }
                    }
                } catch (IOException ex) {
                } finally {
                    try {
                        rd.close();
                    } catch (IOException ex) {
                    }
                }
            }
            // The file is reopened because the first reader has already been consumed and closed.
            if (!done) {
                BufferedReader rd = new BufferedReader(new FileReader(versionFile));
                try {
                    String line;
                    while ((line = rd.readLine()) != null) {
                        if (line.indexOf(PASSPORT_VERSION_STR) >= 0) {
                            int begin = line.indexOf(PASSPORT_VERSION) + PASSPORT_VERSION.length();
                            int end = line.indexOf("\"", begin);
                            // Without the version attribute or its closing quote the version
                            // stays 0.
                            if (begin >= PASSPORT_VERSION.length() && end >= 0) {
                                String ver = line.substring(begin, end);
                                readVersion(ver);
                            }
                            // Only the first certificate line is examined, whether or not it
                            // carried a usable version.
                            break;
                        }
                    }
                } catch (IOException ex) {
                } finally {
                    try {
                        rd.close();
                    } catch (IOException ex) {
                    }
                }
            }
        } catch (FileNotFoundException ex) {
        }
    }

    public int getMajor() {
        return m_major;
    }

    public int getMinor() {
        return m_minor;
    }

    public int getRevision() {
        return m_revision;
    }

    public int getBuild() {
        return m_build;
    }

    @Override
    public String toString() {
        if (m_version_str == null) {
            m_version_str = new StringBuilder().append(m_major).append('.').append(m_minor).append('.').append(m_revision).append('.').append(m_build).toString();
        }
        return m_version_str;
    }

    public String toStringBrief() {
        // Three parts without the build, e.g. "1.6.2" for 1.6.2.10.
        if (m_version_brief_str == null) {
            m_version_brief_str = new StringBuilder().append(m_major).append('.').append(m_minor).append('.').append(m_revision).toString();
        }
        return m_version_brief_str;
    }

    public String toStringShort() {
        // Major and minor only, e.g. "1.6".
        if (m_version_short_str == null) {
            m_version_short_str = new StringBuilder().append(m_major).append('.').append(m_minor).toString();
        }
        return m_version_short_str;
    }

    /**
     * Walks the string from left to right, assigning major, minor, revision and build in turn, and
     * returns at the first missing or empty part. For "1.6", major is 1 and minor is taken as the
     * rest after the dot, giving 1.6.0.0. A non-numeric part makes Integer.valueOf throw, and the
     * Throwable catch below ends parsing. For "1.6-SNAPSHOT", major stays 1 and the int minor
     * stays 0.
     */
    private void readVersion(String version) {
        try {
            if (version == null) {
                return;
            }
            int begin = 0;
            int ver_len = version.length();
            // An empty string changes nothing.
            if (ver_len <= 0) {
                return;
            }
            int dot_pos = version.indexOf(".");
            // With no dot, the whole string is the major part; "7" gives 7.0.0.0.
            if (dot_pos < 0 && begin < ver_len) {
                m_major_str = version.substring(begin);
                m_major = Integer.valueOf(m_major_str);
                return;
            }
            // A leading dot, as in ".5", stops parsing with every part still 0.
            if (dot_pos <= 0) {
                return;
            }
            m_major_str = version.substring(begin, dot_pos);
            m_major = Integer.valueOf(m_major_str);
            begin = dot_pos + 1;

            dot_pos = version.indexOf(".", begin);
            // The begin < ver_len test rejects a trailing dot; "1." sets major only, because
            // dot_pos is -1 and the next check returns.
            if (dot_pos < 0 && begin < ver_len) {
                m_minor_str = version.substring(begin);
                m_minor = Integer.valueOf(m_minor_str);
                return;
            }
            // dot_pos <= begin catches two dots in a row; in "1..3", minor and the later parts
            // stay 0.
            if (dot_pos <= 0 || dot_pos <= begin) {
                return;
            }
            m_minor_str = version.substring(begin, dot_pos);
            m_minor = Integer.valueOf(m_minor_str);
            begin = dot_pos + 1;

            dot_pos = version.indexOf(".", begin);
            if (dot_pos < 0 && begin < ver_len) {
                m_revision_str = version.substring(begin);
                m_revision = Integer.valueOf(m_revision_str);
                return;
            }
            if (dot_pos <= 0 || dot_pos <= begin) {
                return;
            }
            m_revision_str = version.substring(begin, dot_pos);
            m_revision = Integer.valueOf(m_revision_str);
            begin = dot_pos + 1;

            dot_pos = version.indexOf(".", begin);
            // The text after the third dot becomes build when no further dot follows.
            if (dot_pos < 0 && begin < ver_len) {
                m_build_str = version.substring(begin);
                m_build = Integer.valueOf(m_build_str);
                return;
            }
            if (dot_pos <= 0 || dot_pos <= begin) {
                return;
            }
            // A fifth and later part is dropped; "1.2.3.4.5" gives build 4.
            m_build_str = version.substring(begin, dot_pos);
            m_build = Integer.valueOf(m_build_str);
        } catch (Throwable ex) {
        }
    }

    public boolean equalsMajorMinor(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Version other = (Version) obj;
        if (this.m_major != other.m_major) {
            return false;
        }
        if (this.m_minor != other.m_minor) {
            return false;
        }
        return true;
    }

    /**
     * Compares the four int parts only; neither the part text nor the cached strings take part.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Version other = (Version) obj;
        if (this.m_major != other.m_major) {
            return false;
        }
        if (this.m_minor != other.m_minor) {
            return false;
        }
        if (this.m_revision != other.m_revision) {
            return false;
        }
        if (this.m_build != other.m_build) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 17 * hash + this.m_major;
        hash = 17 * hash + this.m_minor;
        hash = 17 * hash + this.m_revision;
        hash = 17 * hash + this.m_build;
        return hash;
    }
}
