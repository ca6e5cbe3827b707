/* Stand-in for the platform framework (not its source): the roles a user has in one organisation. */
package inc.yukawa.chain.security.domain;

import java.util.Set;

public class RoleContext {
    private String orgId;
    private Set<String> roles;

    public RoleContext() {
    }

    public RoleContext(String orgId, Set<String> roles) {
        this.orgId = orgId;
        this.roles = roles;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }
}
