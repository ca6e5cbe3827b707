/* Stand-in for the platform framework (not its source): the signed-in caller of a request. */
package inc.yukawa.chain.security.principal;

import java.util.List;
import java.util.Set;

public class ChainPrincipal {
    private final String userId;
    private final String orgId;
    private final List<String> orgIds;
    private final Set<String> roles;

    public ChainPrincipal(String userId, String orgId, List<String> orgIds, Set<String> roles) {
        this.userId = userId;
        this.orgId = orgId;
        this.orgIds = orgIds;
        this.roles = roles;
    }

    public boolean inRole(String role) {
        return roles != null && roles.contains(role);
    }

    public String getUserId() {
        return userId;
    }

    /** the organisation the caller acts for */
    public String getOrgId() {
        return orgId;
    }

    /** all organisations of the caller */
    public List<String> getOrgIds() {
        return orgIds;
    }

    @Override
    public String toString() {
        return userId + "@" + orgId + roles;
    }
}
