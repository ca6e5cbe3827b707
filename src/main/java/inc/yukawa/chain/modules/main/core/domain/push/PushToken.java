/*
 * Holds one device's push token together with the owning username, the device's operating system
 * and when the token was last checked. Because the key is the token rather than the username, a
 * user with two devices has two entries.
 */
package inc.yukawa.chain.modules.main.core.domain.push;

import inc.yukawa.chain.base.core.domain.Keyed;

import java.time.Instant;

public class PushToken implements Keyed<String> {
    private String username;
    private String token;
    private String operatingSystem;
    private Instant lastTokenCheck;

    /** one entry per device token */
    @Override
    public String key() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public Instant getLastTokenCheck() {
        return lastTokenCheck;
    }

    public void setLastTokenCheck(Instant lastTokenCheck) {
        this.lastTokenCheck = lastTokenCheck;
    }
}
