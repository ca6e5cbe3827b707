/*
 * Holds an HMAC-SHA256 key and a validity span, both fixed at construction. Each token call stamps
 * the current time plus that span as the expiry and signs the claims with a new Mac instance.
 */
package inc.yukawa.chain.modules.main.service.user;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs reset password tokens with the configured secret.
 */
public class TokenService {

    private static final String ALGORITHM = "HmacSHA256";

    private final SecretKeySpec secret;
    private final Duration validity;

    public TokenService(String secret, Duration validity) {
        this.secret = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM);
        this.validity = validity;
    }

    /**
     * "username:expiry" (epoch seconds) and its HMAC-SHA256, each base64url, joined by a dot.
     */
    public String resetPassToken(String username) {
        // The expiry is in whole epoch seconds: with a validity of one hour, a token made at
        // second 1000 carries 4600.
        final byte[] claims = (username + ":" + Instant.now().plus(validity).getEpochSecond())
                .getBytes(StandardCharsets.UTF_8);
        try {
            // A Mac keeps state between init and doFinal, so each call gets its own instance
            // rather than sharing one.
            final Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(secret);
            // The URL-safe alphabet without padding lets the token sit in a link; the signature
            // covers the raw claims bytes, not their base64 form.
            final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            return base64.encodeToString(claims) + "." + base64.encodeToString(mac.doFinal(claims));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to sign token", e);
        }
    }
}
