/*
 * Checks a call's Group argument and makes sure its name starts with the group's orgId followed by
 * the separator, adding that prefix when it is missing. The parent OrgLimit check runs first, and
 * the Group is then read from the array it returns. The Group object is edited in place, so the
 * returned array carries the renamed group. Names that are empty, start with the separator, hold
 * more than one separator, or hold a separator not placed after their own orgId are all rejected
 * with an error.
 */
package inc.yukawa.chain.modules.main.service.security.atomic;

import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.security.atomic.OrgLimit;
import inc.yukawa.chain.security.principal.ChainPrincipal;

import org.springframework.util.StringUtils;

/**
 * Check group.name starts with group.orgID + separator, prefix group.name with it if not.
 *
 */
public class GroupNameAtomic extends OrgLimit {
    /**
     * Placed between orgId and the plain name; it can be changed through setSeparator.
     */
    private String separator = "-";

    @Override
    public Object[] checkCall(final String callName, final Object[] paras, final ChainPrincipal principal) {
        // The Group is taken from this result, so any change the parent check makes to the
        // arguments is kept.
        final Object[] result = super.checkCall(callName, paras, principal);
        if (paras == null || paras.length < 1 || !(paras[getParaIndex()] instanceof Group)) {
            throw createError(principal, "invalid paras");
        }
        Group group = (Group) result[getParaIndex()];
        final String groupName = group.getName();
        // This allows at most one separator, so a name is either plain ("team") or already has a
        // single prefix ("org1-team").
        if (groupName == null || groupName.isEmpty()
            || groupName.startsWith(separator)
            || StringUtils.countOccurrencesOf(groupName, separator) > 1) {
            throw createError(principal, "invalid paras");
        }
        // Example: orgId "org1" and name "org1-team" pass unchanged.
        if (groupName.startsWith(group.getOrgId() + separator)) {
            return result;
        }
        // By this point any separator that is left sits after some other prefix, for example
        // "org2-team" in org1, so the name is rejected.
        if (groupName.contains(group.getOrgId() + separator) || groupName.contains(separator)) {
            throw createError(principal, "invalid paras");
        }
        // Example: orgId "org1" and name "team" become "org1-team".
        group.setName(group.getOrgId() + separator + groupName);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("{");
        if (getRoles() != null) {
            sb.append(", roles=").append(getRoles());
        }
        if (separator != null) {
            sb.append(", separator='").append(separator).append('\'');
        }
        sb.append('}');
        // Every entry is written with a leading ", ", and the first one after "{" is then removed,
        // which gives "GroupNameAtomic{separator='-'}".
        return sb.toString().replaceFirst("\\{, ", "{");
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(final String separator) {
        this.separator = separator;
    }
}
