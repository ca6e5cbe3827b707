/* Stand-in for the platform framework (not its source): the security account of a user. */
package inc.yukawa.chain.security.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;
import java.util.Set;

public class Account {
    private Credentials credentials;
    private AccountStatus status;
    private Set<String> roles;
    private Set<RoleContext> roleContexts;
    private Map<String, Object> details;

    public Account() {
    }

    public Account(String username) {
        this(new Credentials(username, null), null);
    }

    public Account(Credentials credentials, Set<String> roles) {
        this.credentials = credentials;
        this.roles = roles;
    }

    /** the credentials' password */
    @JsonIgnore
    public String getPassword() {
        return credentials == null ? null : credentials.getPassword();
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public AccountStatus getStatus() {
        return status;
    }

    public void setStatus(AccountStatus status) {
        this.status = status;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    public Set<RoleContext> getRoleContexts() {
        return roleContexts;
    }

    public void setRoleContexts(Set<RoleContext> roleContexts) {
        this.roleContexts = roleContexts;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public void setDetails(Map<String, Object> details) {
        this.details = details;
    }
}
