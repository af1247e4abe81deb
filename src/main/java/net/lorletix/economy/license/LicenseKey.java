/*
 * Parses and checks license keys of the form prefix, dot, base64url payload, dot, base64url
 * signature. verify first strips whitespace, checks the prefix and decodes both parts. It then
 * loads the embedded Ed25519 public keys that pass a SHA-256 fingerprint check and accepts the
 * payload if any of them verifies the signature. Only then is the payload decoded into a License,
 * and each failure along the way maps to a Status. sign builds keys in the same format from a
 * License and a private key, and mask shortens a key for display.
 */
package net.lorletix.economy.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public final class LicenseKey {

    private LicenseKey() {}

    public static final String PREFIX = "SE1";

    /**
     * Each public key is split into fragments that are joined before hashing and decoding; entry i
     * pairs with PUBLIC_FINGERPRINTS[i].
     */
    private static final String[][] PUBLIC_KEYS = {
        {
            "MCowBQYDK2VwAyEADe1Z",
            "pBorwhWgkQv+OH5Hn0SC",
            "gY4otljHNW43VtiESXw="
        },
        {
            "MCowBQYDK2VwAyEAvamq",
            "hmpA//wyn/JT7IYVRgff",
            "gnP+v0kTqwqolGXJR3g="
        }
    };

    /**
     * Lower-case hex SHA-256 digests of the joined key strings, compared with hex() output; the
     * indexes must line up with PUBLIC_KEYS.
     */
    private static final String[] PUBLIC_FINGERPRINTS = {
        "39fdca96a5e40c8601e0f9fed8a3f078ee70ba2b2345a164b5035ffe78743567",
        "8306e56629b60609511f1f61b7cbc3e283516845ef0bf32da92ed4cba0c33d84"
    };

    public enum Status { OK, MISSING, MALFORMED, UNSUPPORTED, FORGED, TAMPERED }

    public record Result(License license, Status status) {
        public boolean ok() {
            // The license is also checked, so a Result built with OK but no license does not count
            // as success.
            return status == Status.OK && license != null;
        }

        static Result bad(Status status) {
            return new Result(null, status);
        }
    }

    public static Result verify(String raw) {
        if (raw == null) return Result.bad(Status.MISSING);
        // All whitespace is removed first, so keys pasted with spaces or broken across lines still
        // parse.
        String key = raw.replaceAll("\\s+", "");
        if (key.isEmpty()) return Result.bad(Status.MISSING);

        int firstDot = key.indexOf('.');
        int lastDot = key.lastIndexOf('.');
        // A non-empty prefix and two distinct dots are required. Any extra dot in the middle ends
        // up in the payload text and fails base64 decoding, which also gives MALFORMED.
        if (firstDot <= 0 || lastDot <= firstDot) return Result.bad(Status.MALFORMED);

        String prefix = key.substring(0, firstDot).toUpperCase(Locale.ROOT);
        // The prefix comparison ignores case. A prefix that starts with SE but is not SE1, such as
        // SE2, is reported as UNSUPPORTED instead of MALFORMED.
        if (!prefix.startsWith("SE")) return Result.bad(Status.MALFORMED);
        if (!prefix.equals(PREFIX)) return Result.bad(Status.UNSUPPORTED);

        byte[] payload;
        byte[] signature;
        try {
            // The URL decoder accepts input with or without padding, which fits sign, since sign
            // omits it.
            Base64.Decoder decoder = Base64.getUrlDecoder();
            payload = decoder.decode(key.substring(firstDot + 1, lastDot));
            signature = decoder.decode(key.substring(lastDot + 1));
        } catch (IllegalArgumentException notBase64) {
            return Result.bad(Status.MALFORMED);
        }

        List<PublicKey> accepted;
        try {
            // Failing to build the key list, for example when no Ed25519 provider is available, is
            // reported as TAMPERED.
            accepted = publicKeys();
        } catch (Exception broken) {
            return Result.bad(Status.TAMPERED);
        }
        // An empty list means no embedded key passed its fingerprint check.
        if (accepted.isEmpty()) return Result.bad(Status.TAMPERED);

        // The signature is checked before decoding, so an unsigned or wrongly signed payload is
        // never parsed.
        if (!signedByAny(accepted, payload, signature)) return Result.bad(Status.FORGED);

        License license = License.decode(payload);
        // A validly signed payload that cannot be decoded, including one with an unknown version,
        // is reported as MALFORMED.
        if (license == null) return Result.bad(Status.MALFORMED);
        return new Result(license, Status.OK);
    }

    private static boolean signedByAny(List<PublicKey> keys, byte[] payload, byte[] signature) {
        for (PublicKey key : keys) {
            try {
                // Each key gets a fresh verifier. An exception for one key is swallowed and the
                // next key is tried, so a signature of the wrong length gives FORGED instead of an
                // error.
                Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(key);
                verifier.update(payload);
                if (verifier.verify(signature)) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * A key whose joined text does not hash to its fingerprint is left out without any error, so
     * the list can be shorter than PUBLIC_KEYS or even empty.
     */
    private static List<PublicKey> publicKeys() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("Ed25519");
        // digest(byte[]) resets the digest after each call, so this one instance serves every key.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        List<PublicKey> out = new ArrayList<>(PUBLIC_KEYS.length);
        for (int i = 0; i < PUBLIC_KEYS.length; i++) {
            String encoded = String.join("", PUBLIC_KEYS[i]);
            byte[] hash = digest.digest(encoded.getBytes(StandardCharsets.US_ASCII));
            if (PUBLIC_FINGERPRINTS[i].equals(hex(hash))) {
                out.add(factory.generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(encoded))));
            }
        }
        return out;
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble is written first, then the low one, each masked to 0 to 15, giving
            // two lower-case hex digits per byte. Example: byte -91 (0xA5) gives a then 5.
            out.append(Character.forDigit((b >> 4) & 0xF, 16));
            out.append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }

    /**
     * verify accepts the resulting key only if the matching public key is one of the embedded keys
     * that pass their fingerprint check.
     */
    public static String sign(License license, PrivateKey privateKey) throws Exception {
        byte[] payload = license.encode();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey);
        signer.update(payload);
        byte[] signature = signer.sign();
        // Padding is left out, so the key contains no equals signs and the dots are its only
        // separators.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return PREFIX + "." + encoder.encodeToString(payload) + "." + encoder.encodeToString(signature);
    }

    public static String mask(String key) {
        if (key == null) return "-";
        String clean = key.replaceAll("\\s+", "");
        // Keys of 16 characters or fewer are hidden completely. Longer keys show the first 8 and
        // the last 6 characters joined by an ellipsis; a 20-character key hides 6 characters.
        if (clean.length() <= 16) return "****";
        return clean.substring(0, 8) + "\u2026" + clean.substring(clean.length() - 6);
    }
}
