// Stand-in for the Estimote SDK's Region (the beacon SDK isn't served): a set of iBeacons by proximity UUID, major and minor, null matching any.
package com.estimote.sdk;

public class Region {

    private final String identifier;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public Integer getMajor() {
        return major;
    }

    boolean matches(Beacon beacon) {
        return (proximityUUID == null || proximityUUID.equalsIgnoreCase(beacon.getProximityUUID()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }

    /**
     * Regions are equal when they cover the same beacons; the identifier is only a name.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Region)) {
            return false;
        }
        Region other = (Region) o;
        return (proximityUUID == null ? other.proximityUUID == null : proximityUUID.equalsIgnoreCase(other.proximityUUID))
                && (major == null ? other.major == null : major.equals(other.major))
                && (minor == null ? other.minor == null : minor.equals(other.minor));
    }

    @Override
    public int hashCode() {
        int result = proximityUUID == null ? 0 : proximityUUID.toLowerCase().hashCode();
        result = 31 * result + (major == null ? 0 : major);
        result = 31 * result + (minor == null ? 0 : minor);
        return result;
    }

    @Override
    public String toString() {
        return "Region{identifier=" + identifier + ", proximityUUID=" + proximityUUID + ", major=" + major + ", minor=" + minor + "}";
    }
}
