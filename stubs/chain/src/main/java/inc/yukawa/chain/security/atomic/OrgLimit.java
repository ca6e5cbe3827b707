/* Stand-in for the platform framework (not its source): limits an organised argument to the caller's organisation. */
package inc.yukawa.chain.security.atomic;

import inc.yukawa.chain.base.core.domain.organization.Organized;
import inc.yukawa.chain.security.principal.ChainPrincipal;

public class OrgLimit extends RolesAtomic {
    /** position of the organised argument */
    private int paraIndex = 0;

    /** a missing orgId becomes the caller's, another one is refused */
    @Override
    public Object[] checkCall(String callName, Object[] paras, ChainPrincipal principal) {
        super.checkCall(callName, paras, principal);
        if (paras != null && paras.length > paraIndex && paras[paraIndex] instanceof Organized) {
            final Organized organized = (Organized) paras[paraIndex];
            if (organized.getOrgId() == null) {
                organized.setOrgId(principal.getOrgId());
            } else if (!organized.getOrgId().equals(principal.getOrgId())) {
                throw createError(principal, "orgId=" + organized.getOrgId());
            }
        }
        return paras;
    }

    public int getParaIndex() {
        return paraIndex;
    }

    public void setParaIndex(int paraIndex) {
        this.paraIndex = paraIndex;
    }
}
