/*
 * Builds the header line by passing a fixed version name, version code, build type and flavour to
 * BuildStamp.headerLine, with false as the last argument.
 */
package es.valbelor.bikeradar;

public final class BuildConfigStamp {
    public static final BuildConfigStamp INSTANCE = new BuildConfigStamp();

    public final String line() {
        String versionName = "1.15.1";
        int versionCode = 48;
        String buildType = "release";
        String flavor = "".length() == 0 ? null : "";
        return BuildStamp.INSTANCE.headerLine(versionName, versionCode, buildType, flavor, false);
    }
}
