/*
 * Filters orgs by a list of their ids, the only criterion it carries.
 */
package inc.yukawa.chain.modules.main.core.domain.org;

import java.util.List;

public class OrgFilter {
    private List<String> orgIds;

    public List<String> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<String> orgIds) {
        this.orgIds = orgIds;
    }
}
