/* Stand-in for the platform framework (not its source): a check that the caller holds one of the roles. */
package inc.yukawa.chain.security.atomic;

import inc.yukawa.chain.security.principal.ChainPrincipal;
import inc.yukawa.chain.security.principal.ChainSecurity;

import java.util.Set;

import org.springframework.security.access.AccessDeniedException;

public class RolesAtomic implements ChainSecurity {
    /** none: any caller passes */
    private Set<String> roles;

    @Override
    public Object[] checkCall(String callName, Object[] paras, ChainPrincipal principal) {
        if (roles != null && !roles.isEmpty() && roles.stream().noneMatch(principal::inRole)) {
            raiseError(principal);
        }
        return paras;
    }

    protected void raiseError(ChainPrincipal principal) {
        throw createError(principal, "access denied");
    }

    protected AccessDeniedException createError(ChainPrincipal principal, String reason) {
        return new AccessDeniedException(getClass().getSimpleName() + ": " + reason + " for " + principal);
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }
}
