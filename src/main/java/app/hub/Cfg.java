/*
 * Each getter returns the test override when one is set and otherwise reads the matching
 * BuildConfig value through unmask, trimming the plain settings. ownHosts and starter go further
 * and split their raw text into a host list and a table of rows. The override fields are static,
 * so a setter changes what every later caller reads until it is called again.
 */
package app.hub;

import java.util.List;

/**
 * Operator configuration.
 *
 * The values come from BuildConfig, stored XOR-masked and hex-encoded;
 * an empty value means the public edition. The test setters override
 * the built-in values. Masking is obfuscation, not security.
 */
final class Cfg {
    /**
     * Override slots: null means none is set and the built-in value is used. A set override is
     * returned exactly as given, with no unmask and no trim.
     */
    private static String hubT, codesT, feedT, swishT, vippsT, pubdlT;
    private static String hostsT;
    private static String starterT;

    private static final byte[] KEY =
            "".getBytes(java.nio.charset.StandardCharsets.UTF_8);

    private Cfg() {
    }

    /** Test access to the hub configuration. */
    static void setHubForTest(String hubEnc, String codesEnc) {
        hubT = hubEnc;
        codesT = codesEnc;
    }

    static void setForTest(String feedEnc, String swishEnc, String vippsEnc,
                           String hostsEnc, String starterEnc) {
        feedT = feedEnc;
        swishT = swishEnc;
        vippsT = vippsEnc;
        hostsT = hostsEnc;
        starterT = starterEnc;
    }

    /**
     * Null input, input shorter than two characters and input of odd length all give an empty
     * string rather than an exception.
     */
    static String unmask(String hex) {
        if (hex == null || hex.length() < 2 || hex.length() % 2 != 0) {
            return "";
        }
        byte[] data = new byte[hex.length() / 2];
        try {
            // Each pair of hex digits becomes one byte, XORed with the key byte at the same index
            // modulo the key length, and the bytes are then read as UTF-8. For example, the pair
            // "4a" parses to 74 before the XOR.
            for (int i = 0; i < data.length; i++) {
                int b = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                data[i] = (byte) ((b ^ KEY[i % KEY.length]) & 0xFF);
            }
        } catch (NumberFormatException e) {
            // A single pair that is not hex throws away the whole value.
            return "";
        }
        return new String(data, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Counterpart of unmask. */
    static String mask(String plain) {
        byte[] data = plain.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format(java.util.Locale.ROOT, "",
                    (data[i] ^ KEY[i % KEY.length]) & 0xFF));
        }
        return sb.toString();
    }

    static String hub() {
        return hubT != null ? hubT : unmask(BuildConfig.CFG_HUB).trim();
    }

    static String codes() {
        return codesT != null ? codesT : unmask(BuildConfig.CFG_CODES).trim();
    }

    static String pubDownload() {
        return pubdlT != null ? pubdlT : unmask(BuildConfig.CFG_PUBDL).trim();
    }

    static void setPubDownloadForTest(String pubEnc) {
        pubdlT = pubEnc;
    }

    static String feed() {
        return feedT != null ? feedT : unmask(BuildConfig.CFG_FEED).trim();
    }

    /** Raw Swish setting, unparsed. */
    static String swishRaw() {
        return swishT != null ? swishT : unmask(BuildConfig.CFG_SWISH).trim();
    }

    static String vippsRaw() {
        return vippsT != null ? vippsT : unmask(BuildConfig.CFG_VIPPS).trim();
    }

    /** Own hosts in lowercase, blank entries skipped. */
    static List<String> ownHosts() {
        // Unlike the plain getters, the raw text is not trimmed as a whole; each entry is trimmed
        // and lower-cased on its own, so the output never holds a blank host.
        String raw = hostsT != null ? hostsT : unmask(BuildConfig.CFG_HOSTS);
        List<String> out = new java.util.ArrayList<>();
        for (String line : raw.split("")) {
            String h = line.trim().toLowerCase(java.util.Locale.ROOT);
            if (!h.isEmpty()) {
                out.add(h);
            }
        }
        return out;
    }

    /**
     * Starter apps: each row needs two non-blank fields, the optional
     * third field defaults to empty.
     */
    static String[][] starter() {
        String raw = starterT != null ? starterT
                : unmask(BuildConfig.CFG_STARTER);
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        for (String line : raw.split("")) {
            // The -1 limit keeps trailing empty fields, so a row whose third field is empty still
            // counts three fields.
            String[] f = line.split("", -1);
            // A row whose first or second field is missing or blank is dropped without notice. Any
            // fields after the third are ignored.
            if (f.length >= 2 && !f[0].trim().isEmpty() && !f[1].trim().isEmpty()) {
                rows.add(new String[]{f[0].trim(), f[1].trim(),
                        f.length > 2 ? f[2].trim() : ""});
            }
        }
        return rows.toArray(new String[0][]);
    }
}
