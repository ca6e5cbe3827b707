/*
 * Drives the settings requests (edit, find, query, load, delete, mapping, meta) and the push-token
 * request, its Kafka command listener and its cleanup through named calls from the test base. The
 * service stores data after a request returns, so each test waits with await or awaitRecord until
 * a load, a query or the data topic shows the write before it asserts. Each test uses its own
 * module prefix or username ("sa", "sb", "pa", "pb", "pc"), so the tests can share one store
 * without their counts or results clashing.
 */
package inc.yukawa.chain.modules.main.service.setting;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import inc.yukawa.chain.kafka.event.EventBasedRepo;
import inc.yukawa.chain.modules.main.core.domain.push.PushToken;
import inc.yukawa.chain.modules.main.core.domain.push.PushTokenEvent;
import inc.yukawa.chain.modules.main.core.domain.push.PushTokenFilter;
import inc.yukawa.chain.modules.main.service.ServiceTestBase;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.kafka.core.KafkaTemplate;

class SettingAndPushTokenTest extends ServiceTestBase {

    /**
     * Sends raw records straight to the command topic, so the listener can be fed input that no
     * request call would produce.
     */
    @Autowired
    @Qualifier("main.KafkaTemplate")
    private KafkaTemplate<String, Object> kafka;
    /**
     * Reads stored tokens directly, and seeds a token with an old check time, which addPushToken
     * cannot do because it stamps the check time itself.
     */
    @Autowired
    private EventBasedRepo<String, PushToken, PushTokenFilter, PushTokenEvent> pushTokenRepo;

    /**
     * Keeps the order of the findSettings answer, so containsExactly checks the sort as well as
     * the members.
     */
    private List<String> ids(String filter) {
        final List<String> ids = new ArrayList<>();
        call("Settings/findSettings", json(filter)).forEach(s -> ids.add(s.get("id").asText()));
        return ids;
    }

    /**
     * Fails on any detail in the edit result, including a validation error; it does not wait for
     * the setting to become readable.
     */
    private void edit(String setting) {
        assertThat(call("Settings/editSetting", json(setting)).get("details").size()).isZero();
    }

    @Test
    void findAndQuerySettings() {
        // The modules differ only in case ("SaUi", "saui") or share the prefix "sa" ("samail"), so
        // the filters below can test case-insensitive and wildcard matching.
        edit("{'id':'sa.theme','module':'SaUi','shortName':'theme','name':'Colour theme','desc':'dark or light'}");
        edit("{'id':'sa.font','module':'saui','shortName':'font','name':'Font'}");
        edit("{'id':'sa.from','module':'samail','shortName':'from','name':'Sender'}");
        // querySettings answers with a "total"; waiting for 3 ensures that all three writes are
        // visible before the find assertions run.
        await(() -> call("Settings/querySettings", json("{'module':'sa*'}")).get("total").asInt(), n -> n == 3);

        // 'SAUI' finds both "SaUi" and "saui", so module matching ignores case; by name, "Colour
        // theme" sorts before "Font".
        assertThat(ids("{'module':'SAUI','orderBy':'name'}")).containsExactly("sa.theme", "sa.font");
        // '?' stands for one character, so T?EME matches "theme" but not "font" or "from".
        assertThat(ids("{'module':'sa*','shortName':'T?EME'}")).containsExactly("sa.theme");
        // Only sa.theme has "light", and it is in its desc, so keyword search covers desc.
        assertThat(ids("{'module':'sa*','keyword':'light'}")).containsExactly("sa.theme");
        // Descending ids: "sa.theme" > "sa.from" > "sa.font".
        assertThat(ids("{'module':'sa*','orderBy':'id','orderDir':'DESC'}")).containsExactly("sa.theme", "sa.from", "sa.font");
    }

    @Test
    void editSettingValidatesBeforeItWrites() {
        // A blank id is refused, and the first detail names the field "id" at level ERROR.
        final JsonNode refused = call("Settings/editSetting", json("{'id':' ','module':'sb'}"));
        assertThat(refused.at("/details/0/ref").asText()).isEqualTo("id");
        assertThat(refused.at("/details/0/level").asText()).isEqualTo("ERROR");
        edit("{'id':'sb.one','module':'sb','value':'1'}");
        // Exactly one setting in module sb, so the refused edit stored nothing.
        await(() -> call("Settings/querySettings", json("{'module':'sb'}")).get("total").asInt(), n -> n == 1);
    }

    @Test
    void deleteSetting() {
        edit("{'id':'sc.gone','module':'sc'}");
        // Waits until the setting is loadable, so the delete cannot overtake the write.
        await(() -> poll("Settings/loadSetting", "sc.gone"), s -> s != null);
        // deleteSetting answers with the key of the removed setting.
        assertThat(call("Settings/deleteSetting", "sc.gone").get("key").asText()).isEqualTo("sc.gone");
        await(() -> poll("Settings/loadSetting", "sc.gone"), s -> s == null);
    }

    @Test
    void mappingAndMeta() {
        edit("{'id':'sd.one','module':'sd','shortName':'one'}");
        await(() -> poll("Settings/loadSetting", "sd.one"), s -> s != null);
        // The store mapping types shortName as "text".
        assertThat(call("Settings/loadMapping").at("/properties/shortName/type").asText()).isEqualTo("text");
        assertThat(call("Settings/loadSettingsIndex").has("properties")).isTrue();
        // Each store must appear in the meta output with the port given for it.
        assertThat(call("Settings/meta").toString()).contains("\"port\":19200,\"storeNames\":[\"main-setting\"]",
                                                            "\"port\":19092,\"storeNames\":[\"main.setting.data\"]");
    }

    @Test
    void addPushToken() {
        // Taken before the call, so lastTokenCheck >= before proves that the service set the time
        // (the request sends none).
        final Instant before = Instant.now();
        call("PushToken/addPushToken", json("{'username':'pa','token':'pa-1','operatingSystem':'android'}"));
        final PushToken stored = await(() -> pushTokenRepo.load("pa-1").block(), t -> t != null);
        assertThat(stored.getLastTokenCheck()).isAfterOrEqualTo(before);
        // For a request missing a field, refused gives the field's name: "token" here and
        // "operatingSystem" on the next line.
        assertThat(refused("PushToken/addPushToken", 400, json("{'username':'pa','operatingSystem':'ios'}"))).isEqualTo("token");
        assertThat(refused("PushToken/addPushToken", 400, json("{'username':'pa','token':'t'}"))).isEqualTo("operatingSystem");
    }

    @Test
    void commandListenerAddsValidTokens() {
        // All five records have key "pb". Not shown: the first is not a command, pb-x belongs to
        // user "other", and pb-d is a DELETE of a token that was never added. The test expects
        // only pb-1 and pb-2 to be stored.
        kafka.send("main.pushtoken.command", "pb", "not a command");
        kafka.send("main.pushtoken.command", "pb", json("{'name':'PUT','payload':{'username':'other','token':'pb-x','operatingSystem':'ios'}}"));
        kafka.send("main.pushtoken.command", "pb", json("{'name':'DELETE','payload':{'username':'pb','token':'pb-d','operatingSystem':'ios'}}"));
        kafka.send("main.pushtoken.command", "pb", json("{'name':'CREATE','payload':{'username':'pb','token':'pb-1','operatingSystem':'ios'}}"));
        kafka.send("main.pushtoken.command", "pb", json("{'name':'PUT','payload':{'username':'pb','token':'pb-2','operatingSystem':'web'}}"));
        // commands are taken in order: once the last is stored, the ones before it were taken or skipped
        await(() -> pushTokenRepo.load("pb-2").block(), t -> t != null);
        assertThat(pushTokenRepo.load("pb-1").block().getUsername()).isEqualTo("pb");
        assertThat(pushTokenRepo.load("pb-x").blockOptional()).isEmpty();
        assertThat(pushTokenRepo.load("pb-d").blockOptional()).isEmpty();
    }

    @Test
    void cleanupJobDeletesOldTokens() {
        // Built here rather than through addPushToken, because only a direct put can set a check
        // time 61 days in the past.
        final PushToken old = new PushToken();
        old.setUsername("pc");
        old.setToken("pc-old");
        old.setOperatingSystem("ios");
        old.setLastTokenCheck(Instant.now().minus(Duration.ofDays(61)));
        pushTokenRepo.put(old).block();
        // Waits until the old token is on the data topic, so its later removal can be told apart
        // from it never being written.
        awaitRecord("main.pushtoken.data", "pc-old", t -> !t.isNull());
        call("PushToken/addPushToken", json("{'username':'pc','token':'pc-new','operatingSystem':'ios'}"));

        // The old token is gone once its record on the data topic reads as null.
        awaitRecord("main.pushtoken.data", "pc-old", JsonNode::isNull);
        // The fresh token survives, so the removal hit only the aged one.
        assertThat(pushTokenRepo.load("pc-new").block()).isNotNull();
    }
}
