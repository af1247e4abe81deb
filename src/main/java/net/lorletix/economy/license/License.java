/*
 * An immutable license record with a compact binary form. encode writes the fields in a fixed
 * order through a DataOutputStream, and decode reads them back in the same order, returning null
 * for an unknown version, a bad enum ordinal or any read failure. Dates are stored as epoch days,
 * and an expires value at or below zero means perpetual; the expiry helpers compare against the
 * local date. allows checks the record's host patterns against a list of addresses, but only when
 * the license is bound to a server; matches handles exact and star-wildcard patterns.
 */
package net.lorletix.economy.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public record License(int version, String id, Platform platform, String buyer, String owner,
                      long issued, long expires, Bind bind, List<String> hosts, Set<String> flags) {

    /**
     * decode accepts only payloads whose first byte equals this value.
     */
    public static final int VERSION = 1;

    public static final String FLAG_UNIVERSAL = "universal";

    public enum Platform { SPIGOT, MONOLITH, PATREON, DIRECT, CREATOR }

    public enum Bind { NONE, SERVER, ONLINE }

    public boolean isUniversal() {
        return flags.contains(FLAG_UNIVERSAL);
    }

    public boolean isPerpetual() {
        // An expires value of zero or below means there is no expiry, so epoch day zero can never
        // be a real expiry date.
        return expires <= 0;
    }

    public boolean isExpired() {
        // The comparison is strict, so the license is still valid on the expiry day itself and
        // counts as expired only from the next day.
        return !isPerpetual() && LocalDate.now().toEpochDay() > expires;
    }

    public long daysLeft() {
        if (isPerpetual()) return -1;
        // The result is clamped at zero, so an expired license reports 0 instead of a negative
        // count; -1 is kept for perpetual licenses. Example: expires 100 and today 97 gives 3.
        return Math.max(0, expires - LocalDate.now().toEpochDay());
    }

    public LocalDate issuedDate() {
        return LocalDate.ofEpochDay(issued);
    }

    public LocalDate expiryDate() {
        // Returns null for perpetual licenses, so callers must check before formatting the result.
        return isPerpetual() ? null : LocalDate.ofEpochDay(expires);
    }

    public boolean allows(List<String> addresses) {
        // Any bind other than SERVER, or an empty host list, allows every address, including an
        // empty address list.
        if (bind != Bind.SERVER || hosts.isEmpty()) return true;
        for (String address : addresses) {
            // Null and blank addresses are skipped, so when host patterns exist, a list holding
            // only such entries is rejected.
            if (address == null || address.isBlank()) continue;
            String target = address.trim().toLowerCase(Locale.ROOT);
            for (String pattern : hosts) {
                // Both the pattern and the address are trimmed and lower-cased, so matching
                // ignores case and surrounding whitespace.
                if (matches(pattern.trim().toLowerCase(Locale.ROOT), target)) return true;
            }
        }
        return false;
    }

    static boolean matches(String pattern, String target) {
        // An empty pattern matches nothing, not even an empty target.
        if (pattern.isEmpty()) return false;
        if (pattern.equals("*")) return true;
        // A pattern without a star must equal the target exactly.
        if (pattern.indexOf('*') < 0) return pattern.equals(target);

        StringBuilder regex = new StringBuilder(pattern.length() + 8);
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*') {
                // Each star becomes .* and so spans any run of characters, dots included. Example:
                // *.a.b becomes .*\.a\.b, which matches x.y.a.b but not a.b.
                regex.append(".*");
            } else if ("\\.[]{}()+-?^$|".indexOf(c) >= 0) {
                regex.append('\\').append(c);
            } else {
                regex.append(c);
            }
        }
        // String.matches must match the whole target, so the pattern is anchored at both ends.
        return target.matches(regex.toString());
    }

    public String describe() {
        StringBuilder out = new StringBuilder();
        out.append(id).append(" - ").append(platform.name());
        // The owner is shown only when it is not blank.
        if (!owner.isBlank()) out.append(" - ").append(owner);
        if (isPerpetual()) {
            out.append(" - perpetual");
        } else {
            out.append(" - expires on ").append(expiryDate());
        }
        return out.toString();
    }

    public byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
            DataOutputStream out = new DataOutputStream(bytes);
            // writeByte keeps only the low 8 bits, so the version must fit in 0 to 255 for decode
            // to read it back unchanged.
            out.writeByte(version);
            // writeUTF writes a two-byte length prefix, which limits each string to 65535 encoded
            // bytes. A longer string throws UTFDataFormatException, which surfaces as
            // IllegalStateException.
            out.writeUTF(id);
            // Enums are stored by ordinal, so reordering the Platform or Bind constants changes
            // the meaning of payloads that already exist.
            out.writeByte(platform.ordinal());
            out.writeUTF(buyer);
            out.writeUTF(owner);
            // Epoch days are narrowed to int here, and decode widens them back to long with the
            // sign kept.
            out.writeInt((int) issued);
            out.writeInt((int) expires);
            out.writeByte(bind.ordinal());
            // Counts use a single byte, matching readUnsignedByte in decode.
            out.writeByte(Math.min(255, hosts.size()));
            for (String host : hosts) out.writeUTF(host);
            out.writeByte(Math.min(255, flags.size()));
            for (String flag : flags) out.writeUTF(flag);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static License decode(byte[] payload) {
        // Any exception ends in null instead of propagating, including truncated input
        // (EOFException) and a null payload.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            int version = in.readUnsignedByte();
            // An unknown version yields null, which LicenseKey.verify reports as MALFORMED.
            if (version != VERSION) return null;

            String id = in.readUTF();
            Platform platform = constant(Platform.values(), in.readUnsignedByte());
            String buyer = in.readUTF();
            String owner = in.readUTF();
            // readInt is sign-extended into a long, so a negative stored expiry stays negative and
            // the license stays perpetual.
            long issued = in.readInt();
            long expires = in.readInt();
            Bind bind = constant(Bind.values(), in.readUnsignedByte());
            // An out-of-range ordinal becomes null through constant, and that rejects the whole
            // payload.
            if (platform == null || bind == null) return null;

            int hostCount = in.readUnsignedByte();
            List<String> hosts = new ArrayList<>(hostCount);
            for (int i = 0; i < hostCount; i++) hosts.add(in.readUTF());

            int flagCount = in.readUnsignedByte();
            Set<String> flags = new LinkedHashSet<>();
            for (int i = 0; i < flagCount; i++)
                flags.add(in.readUTF().toLowerCase(Locale.ROOT));

            // Hosts and flags are wrapped in unmodifiable copies. Set.copyOf does not keep the
            // LinkedHashSet order, and any bytes after the flags are ignored.
            return new License(version, id, platform, buyer, owner, issued,
                    expires, bind, List.copyOf(hosts), Set.copyOf(flags));
        } catch (Exception malformed) {
            return null;
        }
    }

    private static <E> E constant(E[] values, int ordinal) {
        // Returns null instead of throwing when the ordinal is outside the array.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
