/*
 * Runs the parent role check, then replaces the orgIds on the call's OrgFilter argument with the
 * principal's orgIds. Any orgIds the caller set are overwritten, not intersected. The filter is
 * changed in place, and the same argument array is returned.
 */
package inc.yukawa.chain.modules.main.service.security.atomic;

import inc.yukawa.chain.modules.main.core.domain.org.OrgFilter;
import inc.yukawa.chain.security.atomic.RolesAtomic;
import inc.yukawa.chain.security.principal.ChainPrincipal;

/**
 * Restrict the filter's orgIds to principal.orgIds.
 *
 */
public class OrgIdsLimit extends RolesAtomic {
    /**
     * Position of the OrgFilter in the call's argument array.
     */
    private int paraIndex = 0;

    @Override
    public Object[] checkCall(final String callName, final Object[] paras, final ChainPrincipal principal) {
        super.checkCall(callName, paras, principal);
        final OrgFilter orgFilter = (OrgFilter) paras[paraIndex];
        if (orgFilter == null) {
            raiseError(principal);
        }
        // Replaces the filter's orgIds outright, so a query can only reach the principal's own
        // organisations.
        orgFilter.setOrgIds(principal.getOrgIds());
        return paras;
    }

    public int getParaIndex() {
        return paraIndex;
    }

    public void setParaIndex(final int paraIndex) {
        this.paraIndex = paraIndex;
    }
}
