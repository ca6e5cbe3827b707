/*
 * Carries the criteria for a group search on top of the shared EntityFilter: org, group name,
 * parent id, type and a three-way flag choosing between org and global groups.
 */
package inc.yukawa.chain.modules.main.core.domain.group;

import inc.yukawa.chain.base.core.domain.filter.EntityFilter;

public class GroupFilter extends EntityFilter {
    /** null: the org's and the global groups; TRUE: global only; FALSE: the org's only */
    private Boolean showGlobals;
    /**
     * The org that the null and FALSE cases of showGlobals refer to.
     */
    private String orgId;
    private String groupName;
    private String parentId;
    private String type;

    public Boolean getShowGlobals() {
        return showGlobals;
    }

    public void setShowGlobals(Boolean showGlobals) {
        this.showGlobals = showGlobals;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
