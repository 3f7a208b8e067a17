package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for ics-openvpn's ConfigParser: reads an OpenVPN client config (directives, one a line,
 * and inline blocks such as &lt;ca&gt;) and builds a profile from it.
 */
public final class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, List<String>> options = new HashMap<>();
    private final Map<String, String> blocks = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1).toLowerCase(Locale.ROOT);
                StringBuilder block = new StringBuilder();
                String inner;
                while ((inner = lines.readLine()) != null && !inner.trim().equals("</" + tag + ">")) {
                    block.append(inner).append('\n');
                }
                if (inner == null) {
                    throw new ConfigParseError("Unclosed <" + tag + ">");
                }
                blocks.put(tag, block.toString());
                continue;
            }
            // Splits on whitespace only; ics-openvpn's parser also honours quoted and
            // backslash-escaped arguments.
            String[] words = line.split("\\s+");
            List<String> args = new ArrayList<>();
            for (int i = 1; i < words.length; i++) {
                args.add(words[i]);
            }
            // A repeated directive replaces the earlier one, so only the last remote line counts;
            // ics-openvpn keeps every occurrence.
            options.put(words[0].toLowerCase(Locale.ROOT), args);
        }
    }

    /**
     * Only remote, proto, cipher, client, pull and ca are read; ics-openvpn converts many more
     * directives.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = options.get("remote");
        if (remote == null || remote.isEmpty()) {
            throw new ConfigParseError("No remote server in the config");
        }
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(0);
        if (remote.size() > 1) {
            profile.mServerPort = remote.get(1);
        }
        String proto = remote.size() > 2 ? remote.get(2)
                : options.containsKey("proto") && !options.get("proto").isEmpty() ? options.get("proto").get(0) : "udp";
        profile.mUseUdp = proto.startsWith("udp");
        if (options.containsKey("cipher") && !options.get("cipher").isEmpty()) {
            profile.mCipher = options.get("cipher").get(0);
        }
        profile.mUsePull = options.containsKey("client") || options.containsKey("pull");
        if (blocks.containsKey("ca")) {
            profile.mCaFilename = "[[INLINE]]" + blocks.get("ca");
        }
        return profile;
    }
}
