package com.pelvania.kcb.eduimport.v2;

import java.net.IDN;
import java.net.URI;
import java.util.Locale;

/** Origin mode check and origin normalization. */
abstract class CaptureOriginModes {
    static boolean isUserConfirmed(String mode) {
        return "user_confirmed_web".equals(mode);
    }

    /** Normalizes an HTTP(S) URL to scheme://host[:port] with an IDN ASCII host; returns null if invalid. */
    static String normalizeOrigin(String rawUrl) {
        // Input over 16 KiB (16,384 chars) and any backslash are refused before parsing.
        if (rawUrl == null || rawUrl.length() == 0 || rawUrl.length() > 16 * 1024
                || rawUrl.indexOf('\\') >= 0) return null;
        for (int i = 0; i < rawUrl.length(); i++) {
            char ch = rawUrl.charAt(i);
            if (Character.isWhitespace(ch) || Character.isISOControl(ch)) return null;
        }
        try {
            URI uri = new URI(rawUrl);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) return null;
            String authority = uri.getRawAuthority();
            // Userinfo ('@'), percent escapes and a colon with an empty port after it are all
            // refused.
            if (authority == null || authority.isEmpty() || authority.indexOf('@') >= 0
                    || authority.indexOf('%') >= 0 || authority.endsWith(":")) return null;
            String host = uri.getHost();
            // URI.getHost returns null when the authority does not parse as a server host, for
            // example with non-ASCII labels. The host is then taken as everything before the last
            // colon, bracketed or multi-colon hosts are refused, and the result is converted with
            // IDN.toASCII and re-parsed to get a port.
            if (host == null) {
                int colon = authority.lastIndexOf(':');
                String rawHost = colon < 0 ? authority : authority.substring(0, colon);
                if (rawHost.indexOf(':') >= 0 || rawHost.indexOf('[') >= 0) return null;
                host = IDN.toASCII(rawHost);
                uri = new URI(scheme + "://" + host + (colon < 0 ? "" : authority.substring(colon)));
                if (colon >= 0) {
                    String rawPort = authority.substring(colon + 1);
                    // The port text must be plain digits, so a value such as "+80" is refused
                    // here.
                    if (!rawPort.matches("[0-9]+")) return null;
                }
            }
            if (host == null || host.isEmpty()) return null;
            host = host.toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            // This is a fallback when URI reported no port although the authority has one. A value
            // too large for int throws NumberFormatException, which the catch turns into null.
            if (port == -1 && !host.startsWith("[") && authority.indexOf(':') >= 0) {
                port = Integer.parseInt(authority.substring(authority.lastIndexOf(':') + 1));
            }
            if (port > 65535 || port < -1) return null;
            // Only one trailing dot is stripped: "example.com." becomes "example.com", while "a.."
            // still ends with a dot and is refused.
            if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
            if (host.isEmpty() || host.endsWith(".")) return null;
            boolean defaultPort = port == -1 || port == (scheme.equals("https") ? 443 : 80);
            return scheme + "://" + host + (defaultPort ? "" : ":" + port);
        } catch (Exception ignored) {
            return null;
        }
    }
}
