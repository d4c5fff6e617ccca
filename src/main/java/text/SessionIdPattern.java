package text;

import java.util.regex.Pattern;

/**
 * Session ids that may stand in url paths and work names: 8 to 64 letters, digits, '-' or '_'.
 */
public final class SessionIdPattern {
    /**
     * matches() needs the whole id to fit, so any '.', '/' or space fails. A 36-character UUID
     * passes.
     */
    private final Pattern pattern = Pattern.compile("[A-Za-z0-9_-]{8,64}");

    public boolean matches(String id) {
        return id != null && pattern.matcher(id).matches();
    }
}
