/*
 * Runs group and role requests over HTTP against the started application. It checks their reads
 * and the account records written for group members. Groups are created through requests and
 * awaited in the group search before any assertion. Roles are sent straight to the role data topic
 * through the Kafka template.
 */
package inc.yukawa.chain.modules.main.service.group;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import inc.yukawa.chain.modules.main.service.ServiceTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.kafka.core.KafkaTemplate;

class GroupAndRoleTest extends ServiceTestBase {

    @Autowired
    @Qualifier("main.KafkaTemplate")
    private KafkaTemplate<String, Object> kafka;

    /**
     * Collects the name field of each element in the request's answer, keeping the answer's order.
     */
    private List<String> names(String request, String filter) {
        final List<String> names = new ArrayList<>();
        call(request, json(filter)).forEach(g -> names.add(g.get("name").asText()));
        return names;
    }

    private void createGroup(String group) {
        final JsonNode created = call("Groups/createGroup", json(group));
        assertThat(created.get("type").asText()).isEqualTo("Group");
        // Waits until a search without globals lists the created key as a name, so the finds that
        // follow see the group.
        await(() -> poll("Groups/findGroups", json("{'showGlobals':false}")), g -> g != null
                    && g.toString().contains("\"name\":\"" + created.get("key").asText() + "\""));
    }

    @Test
    void createFindAndLoadGroups() {
        createGroup("{'name':'ga-admins','orgId':'ga','type':'team','parentId':'ga-root','roles':['R_A'],"
                    + "'info':{'name':'Admins','shortName':'adm','desc':'run things'}}");
        createGroup("{'name':'ga-staff','orgId':'ga','type':'unit','roles':['R_S']}");
        createGroup("{'name':'gb-staff','orgId':'gb','type':'unit','roles':['R_B']}");
        createGroup("{'name':'g-everyone','roles':['R_E']}");

        // Sorted by name, ga-admins comes before ga-staff. The org filter also lets in g-everyone,
        // which has no orgId, but not the other org's group.
        assertThat(names("Groups/findGroups", "{'orgId':'ga','orderBy':'name'}"))
                .containsSubsequence("ga-admins", "ga-staff").contains("g-everyone").doesNotContain("gb-staff");
        // With showGlobals true and an orgId, only global groups come back, not the org's own.
        assertThat(names("Groups/findGroups", "{'orgId':'ga','showGlobals':true}")).contains("g-everyone")
                .doesNotContain("ga-admins", "gb-staff");
        assertThat(names("Groups/findGroups", "{'orgId':'ga','showGlobals':false,'orderBy':'name','orderDir':'DESC'}"))
                .containsExactly("ga-staff", "ga-admins");
        assertThat(names("Groups/findGroups", "{'orgId':'gb','groupName':'staff'}")).containsExactly("gb-staff");
        assertThat(names("Groups/findGroups", "{'showGlobals':false,'type':'team','parentId':'ga-root'}"))
                .containsExactly("ga-admins");
        // An upper-case keyword still finds ga-admins, so keyword matching ignores case here.
        assertThat(names("Groups/findGroups", "{'showGlobals':false,'keyword':'ADM'}")).containsExactly("ga-admins");
        assertThat(call("Groups/queryGroups", json("{'orgId':'gb','showGlobals':false}")).get("total").asInt()).isEqualTo(1);
        assertThat(call("Groups/loadGroup", "ga-admins").at("/info/shortName").asText()).isEqualTo("adm");

        // Creating an existing name still answers with status 200, but the result's type is
        // DuplicateKeyException, and the stored roles stay as they were.
        final JsonNode again = call("Groups/createGroup", json("{'name':'ga-staff'}"));
        assertThat(again.get("type").asText()).isEqualTo("DuplicateKeyException");
        assertThat(call("Groups/loadGroup", "ga-staff").get("roles").toString()).isEqualTo("[\"R_S\"]");
    }

    @Test
    void editGroupGivesItsMembersTheNewRoles() {
        createGroup("{'name':'ge-crew','roles':['R_OLD']}");
        call("Users/createUser", json("{'username':'ge-user','groupContexts':[{'orgId':'ge','groups':['ge-crew']}]}"));
        // Waits for the new member's account record to carry the group's role through its group
        // context.
        awaitRecord("main.account", "ge-user", a -> a.toString().contains("R_OLD"));

        final JsonNode edited = call("Groups/editGroup", json("{'name':'ge-crew','roles':['R_NEW']}"));
        assertThat(edited.get("details").size()).isZero();
        assertThat(call("Groups/loadGroup", "ge-crew").get("roles").toString()).isEqualTo("[\"R_NEW\"]");
        // The member's account follows the edit: its first role context now holds only the new
        // role.
        awaitRecord("main.account", "ge-user", a -> a.at("/roleContexts/0/roles").toString().equals("[\"R_NEW\"]"));
    }

    @Test
    void deleteGroupTakesItsRolesFromItsMembers() {
        createGroup("{'name':'gd-crew','roles':['R_GONE']}");
        createGroup("{'name':'gd-empty'}");
        // Groups without roles, one with an empty list and one with null, must add nothing to the
        // member's roles.
        createGroup("{'name':'gd-none','roles':null}");
        call("Users/createUser", json("{'username':'gd-user','groups':['gd-crew','gd-empty','gd-none']}"));
        awaitRecord("main.account", "gd-user", a -> a.get("roles").toString().equals("[\"R_GONE\"]"));

        assertThat(call("Groups/deleteGroup", "gd-crew").get("type").asText()).isEqualTo("Group");
        assertThat(call("Groups/loadGroup", "gd-crew")).isNull();
        // Once the delete reaches the account, the member has no roles left.
        awaitRecord("main.account", "gd-user", a -> a.get("roles").size() == 0);
    }

    @Test
    void rolesComeFromTheRoleIndex() {
        // Role records are keyed by role name; the role read side takes them from its index once
        // they arrive.
        kafka.send("main.role.data", "ROLE_X_READ", Map.of("name", "ROLE_X_READ", "description", "reads x"));
        kafka.send("main.role.data", "ROLE_X_EDIT", Map.of("name", "ROLE_X_EDIT", "description", "edits x"));
        await(() -> names("Roles/findRoles", "{}"), r -> r.containsAll(List.of("ROLE_X_READ", "ROLE_X_EDIT")));

        assertThat(call("Roles/loadRole", "ROLE_X_READ").get("description").asText()).isEqualTo("reads x");
        // The description filter matches words of the text, so edits finds the role described as
        // edits x.
        assertThat(call("Roles/queryRoles", json("{'description':'edits'}")).at("/items/0/name").asText())
                .isEqualTo("ROLE_X_EDIT");
        assertThat(names("Roles/findRoles", "{'name':'ROLE_X_READ'}")).containsExactly("ROLE_X_READ");
    }
}
