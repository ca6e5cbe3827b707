/*
 * Carries the criteria for a user search or export on top of EntityFilter: username, userId, one
 * org and a set of groups select users, while fields and headers shape the export columns. It also
 * implements Organized, as Group does.
 */
package inc.yukawa.chain.modules.main.core.domain.user;

import inc.yukawa.chain.base.core.domain.filter.EntityFilter;
import inc.yukawa.chain.base.core.domain.organization.Organized;

import java.util.List;
import java.util.Set;

public class UserFilter extends EntityFilter implements Organized {
    private String username;
    private String userId;
    /** one of the user's orgIds */
    private String orgId;
    /** any of them, in the user's groups or group contexts */
    private Set<String> groups;
    /** export: the columns (properties, nested with dots, or displayName) */
    private List<String> fields;
    /** export: the column titles */
    private List<String> headers;

    public UserFilter() {
    }

    /**
     * Sets only the username, leaving every other criterion null.
     */
    public UserFilter(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public void setGroups(Set<String> groups) {
        this.groups = groups;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }
}
