/*
 * Holds a user: a username and userId, personal data, group names and platform group contexts, org
 * memberships with a default org, a free-form details map, an account for writes and Change stamps
 * for the last change and creation. Only the username constructor sets any field; everything else
 * starts null, including the group and org collections.
 */
package inc.yukawa.chain.modules.main.core.domain.user;

import inc.yukawa.chain.base.core.domain.Keyed;
import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.domain.person.Person;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.GroupContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class User implements Keyed<String> {
    private String username;
    private String userId;
    private Person person;
    /** carried by writes only: the user stream turns it into the account record */
    private Account account;
    /**
     * Group names only; groupContexts carries the platform's GroupContext entries alongside.
     */
    private Set<String> groups;
    private Set<GroupContext> groupContexts;
    /**
     * May hold several orgs; defaultOrgId is a separate field that this class does not check
     * against the list.
     */
    private List<String> orgIds;
    private String defaultOrgId;
    private Map<String, Object> details;
    private Change change;
    private Change created;

    public User() {
    }

    /**
     * Sets only the username, which then also becomes the key.
     */
    public User(String username) {
        this.username = username;
    }

    /** the username, or the userId where there is none */
    @Override
    public String key() {
        // For username null and userId "u7" the key is "u7"; once a username is set it wins even
        // if userId differs, and with both null the key is null.
        return username != null ? username : userId;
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

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public void setGroups(Set<String> groups) {
        this.groups = groups;
    }

    public Set<GroupContext> getGroupContexts() {
        return groupContexts;
    }

    public void setGroupContexts(Set<GroupContext> groupContexts) {
        this.groupContexts = groupContexts;
    }

    public List<String> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<String> orgIds) {
        this.orgIds = orgIds;
    }

    public String getDefaultOrgId() {
        return defaultOrgId;
    }

    public void setDefaultOrgId(String defaultOrgId) {
        this.defaultOrgId = defaultOrgId;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public void setDetails(Map<String, Object> details) {
        this.details = details;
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
