/*
 * Drives the user requests by name and checks both the user as loaded and the records the service
 * derives on Kafka topics: accounts, user events, organisations and notifications. Groups
 * u-members (ROLE_MEMBER) and u-editors (ROLE_EDIT) are stored once before all tests, and the
 * roles expected in the accounts come from them. withFlag changes a private field of UserService
 * for one block only and restores it afterwards, so the other tests see the configured value. Each
 * test uses its own usernames and organisation ids, so the tests can share the stores.
 */
package inc.yukawa.chain.modules.main.service.user;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.service.ServiceTestBase;
import inc.yukawa.chain.modules.main.service.group.GroupsRepo;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.util.ReflectionTestUtils;

class UserServiceTest extends ServiceTestBase {

    /**
     * The topic holding the accounts derived from users; a null record here means that the account
     * was removed.
     */
    private static final String ACCOUNTS = "main.account";

    /**
     * Used only by withFlag, which reads and writes its fields by reflection.
     */
    @Autowired
    private UserService userService;
    @Autowired
    private GroupsRepo groupsRepo;
    /**
     * Checks cleartext passwords against stored ones, because the account keeps the password only
     * in encoded form.
     */
    @Autowired
    private PasswordEncoder encoder;

    @BeforeAll
    static void groups(@Autowired GroupsRepo groupsRepo) {
        groupsRepo.put(new Group("u-members", List.of("ROLE_MEMBER"))).block();
        groupsRepo.put(new Group("u-editors", List.of("ROLE_EDIT"))).block();
    }

    /**
     * more is spliced in after the username and must start with a comma or be empty: create("dan",
     * "") sends {'username':'dan'}. The first detail must be INFO, and the method returns only
     * once the user can be loaded.
     */
    private void create(String username, String more) {
        final JsonNode result = call("Users/createUser", json("{'username':'" + username + "'" + more + "}"));
        assertThat(result.get("details").get(0).get("level").asText()).isEqualTo("INFO");
        awaitUser(username, u -> true);
    }

    /** sets a configured flag of the service for the call */
    private void withFlag(String field, Object value, Runnable call) {
        final Object before = ReflectionTestUtils.getField(userService, field);
        ReflectionTestUtils.setField(userService, field, value);
        try {
            call.run();
        } finally {
            ReflectionTestUtils.setField(userService, field, before);
        }
    }

    @Test
    void createUserStoresUserBroadcastsAndDerivesAccount() {
        create("ann", ",'groups':['u-members'],'orgIds':['o1'],'defaultOrgId':'o1','details':{'team':'blue'},"
                      + "'groupContexts':[{'orgId':'o1','groups':['u-editors']}],'account':{'credentials':{'password':'pw'}}");
        // The loaded user has no account; the account is kept in its own record instead.
        assertThat(awaitUser("ann", u -> true).get("account").isNull()).isTrue();

        final JsonNode account = awaitRecord(ACCOUNTS, "ann", a -> !a.isNull());
        // The password is stored encoded, so it is compared with matches rather than equals.
        assertThat(encoder.matches("pw", account.at("/credentials/password").asText())).isTrue();
        assertThat(account.get("status").toString())
                .isEqualTo("{\"accountNonExpired\":true,\"accountNonLocked\":true,\"credentialsNonExpired\":true,\"enabled\":true}");
        // Top-level groups give roles (u-members gives ROLE_MEMBER); each group context gives a
        // role context for its org (o1 with u-editors gives ROLE_EDIT).
        assertThat(account.get("roles").toString()).isEqualTo("[\"ROLE_MEMBER\"]");
        assertThat(account.at("/roleContexts/0/roles").toString()).isEqualTo("[\"ROLE_EDIT\"]");
        // The user's orgIds appear in the account details as "organisationIds", next to the
        // groups, the extra details and the group contexts.
        assertThat(account.get("details").toString()).contains("\"groups\":[\"u-members\"]", "\"team\":\"blue\"",
                "\"organisationIds\":[\"o1\"]", "\"defaultOrgId\":\"o1\"", "\"groupContexts\":[{\"orgId\":\"o1\"");
        // The create is also broadcast as a "CREATE" event keyed by the username.
        assertThat(awaitRecord("main.user.evt", "ann", e -> true).get("name").asText()).isEqualTo("CREATE");

        final JsonNode again = call("Users/createUser", json("{'username':'ann'}"));
        // A second create for an existing username is answered with a result of type
        // DuplicateKeyException, not stored.
        assertThat(again.get("type").asText()).isEqualTo("DuplicateKeyException");
    }

    @Test
    void queryAndLoadUsers() {
        create("bea", ",'orgIds':['o2'],'groups':['u-members'],'person':{'lastName':'Baker'}");
        create("ben", ",'orgIds':['o2'],'person':{'lastName':'Brown'}");

        // Both users are in o2, and only bea is in u-members; the two other queries below depend
        // on that.
        assertThat(call("Users/findUsers", json("{'orgId':'o2'}")).get("total").asInt()).isEqualTo(2);
        // The lower-case fragment 'bak' finds "Baker", so keyword search matches part of a word
        // regardless of case.
        assertThat(call("Users/queryUsers", json("{'orgId':'o2','keyword':'bak'}")).at("/items/0/username").asText())
                .isEqualTo("bea");
        assertThat(call("Users/queryUsers", json("{'groups':['u-members'],'orgId':'o2'}")).get("total").asInt()).isEqualTo(1);
        assertThat(call("Users/loadUser", json("{'username':'ben'}")).at("/person/lastName").asText()).isEqualTo("Brown");
        // An unknown username loads as null, not as an error.
        assertThat(call("Users/loadUser", json("{'username':'nobody'}"))).isNull();
    }

    @Test
    void editReplacesAndMergeSetsNonNullFields() {
        create("cid", ",'userId':'c-1','person':{'firstName':'Cid'},'details':{'a':1}");
        // editUser replaces: userId, which is not sent, becomes null and details lose "a", yet
        // person still keeps "Cid".
        call("Users/editUser", json("{'username':'cid','details':{'b':2}}"));
        final JsonNode edited = awaitUser("cid", u -> u.get("details").has("b"));
        assertThat(edited.get("userId").isNull()).isTrue();
        assertThat(edited.at("/person/firstName").asText()).isEqualTo("Cid");

        // mergeUser sets only the fields it is given: userId changes to c-2, while details stay
        // {"b":2} from the edit.
        call("Users/mergeUser", json("{'username':'cid','userId':'c-2'}"));
        final JsonNode merged = awaitUser("cid", u -> "c-2".equals(u.get("userId").asText()));
        assertThat(merged.get("details").toString()).isEqualTo("{\"b\":2}");
    }

    @Test
    void deleteUserRemovesUserAndAccount() {
        create("dan", "");
        call("Users/deleteUser", "dan");
        // Both the user and its account record must disappear.
        await(() -> poll("Users/loadUser", json("{'username':'dan'}")), u -> u == null);
        awaitRecord(ACCOUNTS, "dan", JsonNode::isNull);
    }

    @Test
    void registerUser() {
        // Registering without orgIds puts the user into org "main" with group "users", and the
        // account takes its credential username from the user.
        call("Users/registerUser", json("{'username':'eve','account':{'credentials':{'password':'pw'}}}"));
        final JsonNode eve = awaitUser("eve", u -> true);
        assertThat(eve.get("orgIds").toString()).isEqualTo("[\"main\"]");
        assertThat(eve.get("groupContexts").toString()).isEqualTo("[{\"orgId\":\"main\",\"groups\":[\"users\"]}]");
        assertThat(awaitRecord(ACCOUNTS, "eve", a -> !a.isNull()).at("/credentials/username").asText()).isEqualTo("eve");

        // With registerCreateOrg on, a new org with a six-letter lower-case id becomes the default
        // org and takes its companyName from person; without a companyName, registration is
        // refused.
        withFlag("registerCreateOrg", true, () -> {
            call("Users/registerUser", json("{'username':'eli','person':{'companyName':'Eli Ltd'},"
                                            + "'account':{'credentials':{'password':'pw'}}}"));
            final String orgId = awaitUser("eli", u -> true).get("defaultOrgId").asText();
            assertThat(orgId).matches("[a-z]{6}");
            assertThat(awaitRecord("main.org.data", orgId, o -> true).get("companyName").asText()).isEqualTo("Eli Ltd");
            assertThat(refused("Users/registerUser", 400, json("{'username':'x','account':{'credentials':{'password':'p'}}}")))
                    .isEqualTo("CompanyName is mandatory");
        });
        // Registration is refused without a password, with orgIds given, or with a taken username;
        // with registerEnabled off, only the 403 status is expected.
        assertThat(refused("Users/registerUser", 400, json("{'username':'x'}"))).isEqualTo("Password is mandatory");
        assertThat(refused("Users/registerUser", 400, json("{'username':'x','orgIds':['o'],'account':{}}")))
                .startsWith("OrgIds can't be specified");
        assertThat(refused("Users/registerUser", 400, json("{'username':'eve','account':{'credentials':{'password':'p'}}}")))
                .contains("DuplicateKeyException");
        withFlag("registerEnabled", false, () -> refused("Users/registerUser", 403, json("{'username':'y'}")));
    }

    @Test
    void exportUsersAsWorkbook() throws Exception {
        create("fay", ",'orgIds':['o6'],'person':{'firstName':'Fay','lastName':'Fox'}");
        // The export arrives as Base64 text of xlsx bytes; fields and headers pair up by position,
        // so "Name" heads displayName.
        final byte[] xlsx = Base64.getDecoder().decode(call("Users/exportUsers",
                json("{'orgId':'o6','fields':['username','displayName'],'headers':['User','Name']}")).asText());
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            // Row 0 holds the headers and row 1 the first user; displayName comes out as
            // "lastName, firstName", here "Fox, Fay".
            final Row head = workbook.getSheetAt(0).getRow(0);
            final Row row = workbook.getSheetAt(0).getRow(1);
            assertThat(head.getCell(1).getStringCellValue()).isEqualTo("Name");
            assertThat(row.getCell(0).getStringCellValue()).isEqualTo("fay");
            assertThat(row.getCell(1).getStringCellValue()).isEqualTo("Fox, Fay");
        }
    }

    @Test
    void addAndRemoveGroupsChangeThatOrgsContext() {
        create("gus", ",'groupContexts':[{'orgId':'o7','groups':['u-members']}]");
        // Adding to o7 extends its existing context, while o8 gets a new one, giving two contexts
        // in all.
        call("Users/addGroups", "gus", "o7", List.of("u-editors"));
        call("Users/addGroups", "gus", "o8", List.of("u-members"));
        awaitUser("gus", u -> u.get("groupContexts").size() == 2);
        assertThat(awaitRecord(ACCOUNTS, "gus", a -> a.get("roleContexts").size() == 2).get("roleContexts").toString())
                .contains("{\"orgId\":\"o8\",\"roles\":[\"ROLE_MEMBER\"]}");

        // Removing u-members from o7 leaves u-editors there and o8 untouched, and the o7 role
        // context shrinks to ROLE_EDIT.
        call("Users/removeGroups", "gus", "o7", List.of("u-members"));
        final JsonNode gus = awaitUser("gus", u -> u.get("groupContexts").toString().contains("\"o7\",\"groups\":[\"u-editors\"]"));
        assertThat(gus.get("groupContexts").toString()).contains("{\"orgId\":\"o8\",\"groups\":[\"u-members\"]}");
        awaitRecord(ACCOUNTS, "gus", a -> a.get("roleContexts").toString().contains("{\"orgId\":\"o7\",\"roles\":[\"ROLE_EDIT\"]}"));
    }

    @Test
    void synchronizeRolesDerivesAccountsFromCurrentGroups() {
        groupsRepo.put(new Group("u-sync", List.of("ROLE_OLD"))).block();
        create("hal", ",'groups':['u-sync']");
        awaitRecord(ACCOUNTS, "hal", a -> a.get("roles").toString().equals("[\"ROLE_OLD\"]"));
        groupsRepo.put(new Group("u-sync", List.of("ROLE_NEW"))).block();
        // Waits until the group store shows ROLE_NEW, so that the sync below reads the new roles.
        await(() -> groupsRepo.load("u-sync").block().getRoles(), r -> r.contains("ROLE_NEW"));

        // The answer has one element, matching hal as the only user in u-sync.
        assertThat(call("Users/synchronizeRoles", json("{'groups':['u-sync']}")).size()).isEqualTo(1);
        awaitRecord(ACCOUNTS, "hal", a -> a.get("roles").toString().equals("[\"ROLE_NEW\"]"));
    }

    @Test
    void changePassword() {
        create("ida", ",'account':{'credentials':{'password':'old'}}");
        call("Users/changePassword", json("{'username':'ida','password':'new'}"));
        awaitRecord(ACCOUNTS, "ida", a -> encoder.matches("new", a.at("/credentials/password").asText()));
        // With changePassForSelfOnly on, this change is refused with a message starting "Only
        // self".
        withFlag("changePassForSelfOnly", true, () -> assertThat(
                refused("Users/changePassword", 400, json("{'username':'ida','password':'x'}"))).startsWith("Only self"));
    }

    @Test
    void selfChangePasswordIsNotSupported() {
        // selfChangePassword is always refused with this message.
        assertThat(refused("Users/selfChangePassword", 400, json("{'username':'ida','password':'a','oldPassword':'b'}")))
                .isEqualTo("Not implemented in kafka way");
    }

    @Test
    void editUserProfileReplacesAndSelfPersonMergeMergesThePerson() {
        create("jo", ",'person':{'firstName':'Jo','lastName':'Jay'}");
        call("Users/editUserProfile", json("{'username':'jo','person':{'email':'jo@example.com'}}"));
        // editUserProfile replaces the whole person: sending only an email drops firstName.
        assertThat(awaitUser("jo", u -> u.at("/person/email").isTextual()).at("/person/firstName").isNull()).isTrue();

        // selfPersonMerge merges into the person, so the email set above survives the new
        // lastName.
        call("Users/selfPersonMerge", json("{'username':'jo','person':{'lastName':'Jones'}}"));
        final JsonNode jo = awaitUser("jo", u -> "Jones".equals(u.at("/person/lastName").asText()));
        assertThat(jo.at("/person/email").asText()).isEqualTo("jo@example.com");

        create("mo", "");
        // mo has no person at all, and the merge still sets lastName.
        call("Users/selfPersonMerge", json("{'username':'mo','person':{'lastName':'Moe'}}"));
        awaitUser("mo", u -> "Moe".equals(u.at("/person/lastName").asText()));
    }

    @Test
    void resetPassword() {
        create("kim", ",'userId':'k-1','person':{'email':'kim@example.com'}");
        // The third argument "de" picks the language, hence the German subject checked below.
        call("Users/resetPassword", json("{'username':'kim'}"), "de");
        final JsonNode mail = awaitRecord("main.notification", null,
                n -> n.get("recipients").toString().equals("[\"kim@example.com\"]"));
        assertThat(mail.get("subject").asText()).isEqualTo("Passwort zurücksetzen");
        // The token is whatever follows "token=" in the link; its first dot-separated part,
        // URL-Base64-decoded, starts with "kim:".
        final String token = mail.at("/templateVars/resetLink").asText().replaceFirst(".*token=", "");
        assertThat(new String(Base64.getUrlDecoder().decode(token.split("\\.")[0]))).startsWith("kim:");

        // With resetViaEmailLink off, the reset found by userId mails a generated password instead
        // of a link.
        withFlag("resetViaEmailLink", false, () -> call("Users/selfResetPassword", json("{'userId':'k-1'}"), "en"));
        final String password = awaitRecord("main.notification", null, n -> n.at("/templateVars/password").isTextual())
                .at("/templateVars/password").asText();
        assertThat(password).hasSize(10);
        // The user event carries the new cleartext password, while the account record below holds
        // it only in encoded form.
        assertThat(awaitRecord("main.user.event", "kim", e -> password.equals(e.at("/payload/account/credentials/password").asText()))
                .at("/payload/account/credentials/username").asText()).isEqualTo("kim");
        awaitRecord(ACCOUNTS, "kim", a -> a.at("/credentials/password").isTextual()
                                          && encoder.matches(password, a.at("/credentials/password").asText()));

        // Resets are refused for "admin", for a user without an email (lou), and, with
        // selfResetEnabled off, for self-service resets.
        assertThat(refused("Users/resetPassword", 400, json("{'username':'admin'}"), "en")).contains("admin");
        create("lou", "");
        assertThat(refused("Users/resetPassword", 400, json("{'username':'lou'}"), "en")).contains("email");
        withFlag("selfResetEnabled", false, () -> assertThat(
                refused("Users/selfResetPassword", 400, json("{'username':'kim'}"), "en")).contains("disabled"));
    }
}
