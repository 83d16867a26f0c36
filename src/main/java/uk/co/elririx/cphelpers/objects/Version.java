package uk.co.elririx.cphelpers.objects;

import java.util.Locale;

/**
 * Creates a version object from a string that can support up to 3 levels of versioning, i.e. 1.2.3 (anything after the third part is ignored).
 */
public class Version {

    private int m_major = 0;
    private int m_minor = 0;
    private int m_revision = 0;

    // Default constructor
    public Version() {

    }

    // Create from string.
    public Version(String versionString) {

        // Null or empty text leaves the version at 0.0.0.
        if (versionString == null || versionString.length() == 0)
            return; // Do nothing.

        String[] parts = versionString.split("\\.");

        // A part that isn't a whole number, such as "2b", or an empty part from "1..3", makes
        // parseInt throw out of the constructor.
        if (parts.length > 0)
            m_major = Integer.parseInt(parts[0]);

        if (parts.length > 1)
            m_minor = Integer.parseInt(parts[1]);

        if (parts.length > 2)
            m_revision = Integer.parseInt(parts[2]);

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

    public String toString() {
        // Always prints three parts, so "1.2" becomes "1.2.0"; digits follow the default locale.
        return String.format(Locale.getDefault(), "%d.%d.%d", m_major, m_minor, m_revision);
    }

    // Compares this version to the passed compare version: -1 if this is lower, 1 if higher, 0 if equal. Note. 1.2.0.0 is the same as 1.2.0.6 as only three parts are compared.
    public int compare(Version compareWith) {

        // Major, then minor, then revision; the first difference decides. Example: 1.10.0 is
        // higher than 1.9.5.
        if (this.getMajor() < compareWith.getMajor())
            return -1;
        else if (this.getMajor() > compareWith.getMajor())
            return 1;

        if (this.getMinor() < compareWith.getMinor())
            return -1;
        else if (this.getMinor() > compareWith.getMinor())
            return 1;

        if (this.getRevision() < compareWith.getRevision())
            return -1;
        else if (this.getRevision() > compareWith.getRevision())
            return 1;

        return 0;

    }

}
