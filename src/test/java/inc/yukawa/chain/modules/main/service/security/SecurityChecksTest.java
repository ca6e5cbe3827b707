/*
 * Unit tests of the request checks, called directly with fixed principals and without the
 * application: MainSecurity on user filters, GroupNameAtomic on group names and OrgIdsLimit on org
 * filters. A check rewrites the argument in place to the principal's scope, answers the arguments,
 * or throws AccessDeniedException.
 */
package inc.yukawa.chain.modules.main.service.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.core.domain.org.OrgFilter;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;
import inc.yukawa.chain.modules.main.service.security.atomic.GroupNameAtomic;
import inc.yukawa.chain.modules.main.service.security.atomic.OrgIdsLimit;
import inc.yukawa.chain.security.principal.ChainPrincipal;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;

class SecurityChecksTest {

    /**
     * ann holds ROLE_USER and the orgs o1 and o2; rob holds ROLE_USER_READ and o1 only.
     */
    private static final ChainPrincipal USER = new ChainPrincipal("ann", "o1", List.of("o1", "o2"), Set.of("ROLE_USER"));
    private static final ChainPrincipal READER = new ChainPrincipal("rob", "o1", List.of("o1"), Set.of("ROLE_USER_READ"));

    private final MainSecurity security = new MainSecurity();

    private UserFilter filter(String username, String orgId) {
        final UserFilter filter = new UserFilter(username);
        filter.setOrgId(orgId);
        return filter;
    }

    @Test
    void mainSecurityLimitsUserFilters() {
        // A null filter is refused for each of these requests, even for a reader.
        for (String request : List.of("findUsers", "synchronizeUserGroups", "exportUsers")) {
            assertThatThrownBy(() -> security.checkCall(request, new Object[]{null}, READER))
                    .isInstanceOf(AccessDeniedException.class);
        }
        assertThat(security.checkCall("loadSetting", new Object[]{"x"}, USER)).containsExactly("x");

        // A filter without username or orgId is filled in with the principal's own, ann and o1.
        final UserFilter own = filter(null, null);
        security.checkCall("loadUser", new Object[]{own}, USER);
        assertThat(own.getOrgId()).isEqualTo("o1");
        assertThat(own.getUsername()).isEqualTo("ann");
        // A plain user is refused another org, even o2 from her own org list, and another
        // username; the message names the refused field.
        assertThatThrownBy(() -> security.checkCall("findUsers", new Object[]{filter(null, "o2")}, USER))
                .isInstanceOf(AccessDeniedException.class).hasMessage("orgId=o2");
        assertThatThrownBy(() -> security.checkCall("findUsers", new Object[]{filter("bob", "o1")}, USER))
                .isInstanceOf(AccessDeniedException.class).hasMessage("username=bob");

        // The reader's filter is left open, so rob may read users other than himself, and the
        // single checked argument comes back.
        final UserFilter any = filter(null, null);
        security.checkCall("exportUsers", new Object[]{any}, READER);
        assertThat(any.getUsername()).isNull();
        assertThat(security.checkCall("findUsers", new Object[]{filter("bob", "o1")}, READER)).hasSize(1);
    }

    @Test
    void groupNameAtomicPrefixesTheOrg() {
        final GroupNameAtomic atomic = new GroupNameAtomic();
        final Group bare = new Group("team");
        // A bare name gets the principal's org and a dash in front, and the group's orgId becomes
        // o1.
        atomic.checkCall("createGroup", new Object[]{bare}, USER);
        assertThat(bare.getName()).isEqualTo("o1-team");
        assertThat(bare.getOrgId()).isEqualTo("o1");

        final Group prefixed = new Group("o1-crew");
        // A name that already carries the principal's own prefix is kept as it is.
        atomic.checkCall("editGroup", new Object[]{prefixed}, USER);
        assertThat(prefixed.getName()).isEqualTo("o1-crew");

        // Refused: an empty name, a name starting with a dash, a name with a second dash after the
        // prefix, and a name with another org's prefix.
        for (String name : new String[]{"", "-team", "o1-a-b", "o2-team"}) {
            assertThatThrownBy(() -> atomic.checkCall("createGroup", new Object[]{new Group(name)}, USER))
                    .as(name).isInstanceOf(AccessDeniedException.class);
        }
        // An argument that is not a Group is refused.
        assertThatThrownBy(() -> atomic.checkCall("createGroup", new Object[]{"team"}, USER))
                .isInstanceOf(AccessDeniedException.class);
    }

    @Test
    void orgIdsLimitSetsThePrincipalsOrgs() {
        final OrgFilter filter = new OrgFilter();
        filter.setOrgIds(List.of("o9"));
        // Whatever orgIds the caller asks for are replaced by the principal's orgs, and a null
        // filter is refused.
        new OrgIdsLimit().checkCall("findOrgs", new Object[]{filter}, USER);
        assertThat(filter.getOrgIds()).containsExactly("o1", "o2");
        assertThatThrownBy(() -> new OrgIdsLimit().checkCall("findOrgs", new Object[]{null}, USER))
                .isInstanceOf(AccessDeniedException.class);
    }
}
