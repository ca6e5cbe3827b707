/*
 * Holds a group: a name that serves as its key, an optional org, a parent id, a free-form type,
 * the role names it gives its members and descriptive info. It implements both Keyed and
 * Organized.
 */
package inc.yukawa.chain.modules.main.core.domain.group;

import inc.yukawa.chain.base.core.domain.Keyed;
import inc.yukawa.chain.base.core.domain.info.Info;
import inc.yukawa.chain.base.core.domain.organization.Organized;

import java.util.ArrayList;
import java.util.List;

public class Group implements Keyed<String>, Organized {
    private String name;
    /** none: a global group */
    private String orgId;
    private String parentId;
    private String type;
    /** none by default: a group without roles gives its members none */
    private List<String> roles = new ArrayList<>();
    private Info info;

    public Group() {
    }

    public Group(String name) {
        this.name = name;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later edits to that list show here,
     * and passing null replaces the empty default.
     */
    public Group(String name, List<String> roles) {
        this.name = name;
        this.roles = roles;
    }

    /**
     * Groups are keyed by name alone, so equal names in two different orgs give equal keys.
     */
    @Override
    public String key() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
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

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }
}
