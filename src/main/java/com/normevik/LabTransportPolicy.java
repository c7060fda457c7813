/*
 * Allows plain http only when an environment flag is set and the URI targets a short list of local
 * host names. Otherwise it returns false.
 */
package com.normevik;

import java.net.URI;
import java.util.Locale;

public final class LabTransportPolicy {
    private static final String FLAG = "NORMEVIK_LAB_ALLOW_INSECURE_HTTP";

    private LabTransportPolicy() {
    }

    public static boolean allows(URI uri) {
        // The NORMEVIK flag wins. The CHATGUARDIAN name is read only when the first is unset.
        String enabled = System.getenv()
                .getOrDefault(FLAG, System.getenv().getOrDefault("CHATGUARDIAN_LAB_ALLOW_INSECURE_HTTP", "false"));
        // parseBoolean accepts only "true" in any case; anything else, including unset, denies.
        if (!Boolean.parseBoolean(enabled)) {
            return false;
        }
        if (uri == null || !"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            return false;
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return host.equals("backend") || host.equals("localhost") || host.equals("127.0.0.1") || host.equals("::1");
    }
}
