// Stand-in used for runs and tests of the Android app: sends https://<host>/... URLs
// opened with new URL(...).openConnection() to local plain-HTTP stub servers instead of
// the real hosts (service.example, updates.example).
package stubs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

public final class StubHosts {
    private static final String PREFIX = "stubs.route.";
    private static boolean installed;

    private StubHosts() {
    }

    /** Routes https://host/... to http://127.0.0.1:port/... from now on. */
    public static synchronized void route(String host, int port) {
        System.setProperty(PREFIX + host.toLowerCase(Locale.ROOT), Integer.toString(port));
        if (installed) {
            return;
        }
        installed = true;
        URL defaultHttps;
        try {
            // Created before the factory is installed, so it carries the JDK's own https handler;
            // URLs built with it as context inherit that handler.
            defaultHttps = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        URLStreamHandler https = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String port = System.getProperty(PREFIX + u.getHost().toLowerCase(Locale.ROOT));
                if (port != null) {
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection();
                }
                return new URL(defaultHttps, u.toExternalForm()).openConnection();
            }

            @Override
            protected int getDefaultPort() {
                return 443;
            }
        };
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? https : null);
        } catch (Error e) {
            // "factory already defined": installed earlier (e.g. by a copy of this class from
            // another classloader); that factory reads the same System properties.
        }
    }

    public static void unroute(String host) {
        System.clearProperty(PREFIX + host.toLowerCase(Locale.ROOT));
    }
}
