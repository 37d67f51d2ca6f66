/*
 * Builds a machine identifier and also maps the os.name property to an OS family.
 * getUIDBasedOnHardware gathers four parts: OS family, CPU architecture, processor count and the
 * first network hardware address. Each part is read in its own try block, so a failure leaves only
 * that part empty. The parts are joined, hashed by UidHasher and hex-encoded with
 * ByteConverter.bytesToHex.
 */
package app.desktop.support;

import java.net.NetworkInterface;
import java.util.Enumeration;
import org.jetbrains.annotations.NotNull;

public class HardwareId {
    static public enum OsType {
        WINDOWS, MAC, LINUX, SOLARIS, UNKNOWN
    }

    public static OsType detectPlatform() {
        OsType currentPlatform = OsType.UNKNOWN;
        // Lowercasing makes the substring checks case-insensitive.
        final String OSName = System.getProperty("os.name").toLowerCase();
        // Checks run in order and the first match wins; a name matching none of them stays
        // UNKNOWN.
        if (OSName.contains("windows")) {
            currentPlatform = OsType.WINDOWS;
        } else if (OSName.contains("linux")) {
            currentPlatform = OsType.LINUX;
        } else if (OSName.contains("solaris") || OSName.contains("sunos")) {
            currentPlatform = OsType.SOLARIS;
        } else if (OSName.contains("os x") || OSName.contains("mac")) {
            currentPlatform = OsType.MAC;
        }
        return currentPlatform;
    }

    /**
     * Returns a hash of the device hardware
     *
     * @return Hash of the hardware to be used as a unique ID
     */
    @NotNull
    public static String getUIDBasedOnHardware() {
        String OSType = "";
        String CPUArchi = "";
        String CPUNum = "";
        String MACAddress = "";

        try {
            final String OSName = System.getProperty("os.name").toLowerCase();
            // The labels here become part of the hashed string, so renaming one (Mac is "MACOSX",
            // unlike the enum) changes every identifier produced.
            if (OSName.contains("windows")) {
                OSType = "WINDOWS";
            } else if (OSName.contains("linux")) {
                OSType = "LINUX";
            } else if (OSName.contains("solaris") || OSName.contains("sunos")) {
                OSType = "SOLARIS";
            } else if (OSName.contains("os x") || OSName.contains("mac")) {
                OSType = "MACOSX";
            } else {
                OSType = "UNKNOWN";
            }
        } catch (Exception e) {
            ErrorLog.logMessage(e.getMessage());
        }

        try {
            CPUArchi = System.getProperty("os.arch");
        } catch (Exception e) {
            ErrorLog.logMessage(e.getMessage());
        }

        try {
            CPUNum = String.valueOf(Runtime.getRuntime().availableProcessors());
        } catch (Exception e) {
            ErrorLog.logMessage(e.getMessage());
        }


        try {
            // the first interface with a hardware address (the loopback has none)
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // Stops at the first non-null address, so the result depends on the order the platform
            // enumerates interfaces.
            while (MACAddress.isEmpty() && networkInterfaces.hasMoreElements()) {
                byte[] address = networkInterfaces.nextElement().getHardwareAddress();
                if (address != null) {
                    MACAddress = ByteConverter.bytesToHex(address);
                }
            }
        } catch (Exception e) {
            ErrorLog.logMessage(e.getMessage());
        }

        String uid = "";

        // Parts are joined in a fixed order with no separators, skipping empty ones; linux, amd64
        // and 8 give linuxamd648, followed by the lowercased hex address.
        if (!OSType.isEmpty()) {
            uid += OSType.toLowerCase();
        }

        // os.arch may be absent, so null is checked before use.
        if (CPUArchi != null && !CPUArchi.isEmpty()) {
            uid += CPUArchi.toLowerCase();
        }

        if (!CPUNum.isEmpty()) {
            uid += CPUNum.toLowerCase();
        }

        if (!MACAddress.isEmpty()) {
            uid += MACAddress.toLowerCase();
        }

        return ByteConverter.bytesToHex(UidHasher.hash(uid));
    }
}
