/*
 * Extends the platform's Credentials with one more field, the old password.
 */
package inc.yukawa.chain.modules.main.core.domain.user;

import inc.yukawa.chain.security.domain.Credentials;

public class CredentialsChange extends Credentials {
    private String oldPassword;

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }
}
