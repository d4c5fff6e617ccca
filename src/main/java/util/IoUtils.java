package util;

import java.net.URI;

/**
 * File-name and url checks shared by the savers, the worker and the JavaScript interface.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /**
     * A name that is safe as one path segment: path separators and control characters become
     * '_', and an empty, "." or ".." name becomes "download".
     */
    public static String sanitizeFileName(String name) {
        // Trimming runs before replacing, so " a/b: " becomes "a_b_".
        String safe = name == null ? "" : name.trim().replaceAll("[\\\\/:\\p{Cntrl}]", "_");
        if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) {
            return "download";
        }
        return safe;
    }

    /**
     * True only for an https url whose host is exactly {@code host}.
     */
    public static boolean matchesHost(String url, String host) {
        try {
            URI uri = new URI(url);
            // The host compare is exact and case-sensitive. A null or unparsable url throws inside
            // the try and gives false.
            return "https".equalsIgnoreCase(uri.getScheme()) && host.equals(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }
}
