/*
 * Holds an organisation: its id, company name and info, plus two Change stamps, one for the last
 * change and one for creation. Unlike Group and User it implements no Keyed interface, so it has
 * no key() method.
 */
package inc.yukawa.chain.modules.main.core.domain.org;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.domain.info.Info;

public class Org {
    private String orgId;
    private String companyName;
    private Info info;
    private Change change;
    private Change created;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public Change getChange() {
        return change;
    }

    public void setChange(Change change) {
        this.change = change;
    }

    public Change getCreated() {
        return created;
    }

    public void setCreated(Change created) {
        this.created = created;
    }
}
