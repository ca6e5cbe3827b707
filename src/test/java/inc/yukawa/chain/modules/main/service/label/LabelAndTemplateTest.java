/*
 * Runs label and template requests over HTTP against the started application. It checks ids, name
 * uniqueness, reads, tag events and deletes. Writes reach the read side later, so each test polls
 * through poll or await before reading what it wrote; createLabel does this for every label it
 * makes.
 */
package inc.yukawa.chain.modules.main.service.label;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import inc.yukawa.chain.modules.main.service.ServiceTestBase;

import org.junit.jupiter.api.Test;

class LabelAndTemplateTest extends ServiceTestBase {

    private String createLabel(String name) {
        final String id = call("Labels/create", json("{'name':'" + name + "'}")).get("id").asText();
        await(() -> poll("Labels/find", json("{'name':'" + name + "'}")), l -> l != null && l.size() == 1);
        return id;
    }

    /**
     * Turns a label id such as L-12 into 12, after asserting the L- prefix.
     */
    private int number(String labelId) {
        assertThat(labelId).startsWith("L-");
        return Integer.parseInt(labelId.substring(2));
    }

    @Test
    void newLabelsGetIdsAndNamesStayUnique() {
        final String first = createLabel("la-red");
        final String second = createLabel("la-blue");
        assertThat(number(second)).isGreaterThan(number(first));
        // A second label with an existing name is refused with status 400 and a message naming it.
        // Putting another label's id under that name is refused too.
        assertThat(refused("Labels/create", 400, json("{'name':'la-red'}")))
                .isEqualTo("label with different id and same name: la-red already exists");
        assertThat(refused("Labels/put", 400, json("{'id':'" + second + "','name':'la-red'}"))).contains("already exists");

        // Putting a label under its own id and current name is accepted, so only a different id
        // with the same name is refused.
        call("Labels/put", json("{'id':'" + first + "','name':'la-red'}"));
        call("Labels/update", json("{'id':'" + second + "','name':'la-navy'}"));
        await(() -> poll("Labels/load", second), l -> l.get("name").asText().equals("la-navy"));
        // A merge carrying only an existing id keeps that label's name, as the later load shows. A
        // merge with no id creates a label with a higher number.
        call("Labels/merge", json("{'id':'" + second + "'}"));
        final String third = call("Labels/merge", json("{'name':'la-green'}")).get("id").asText();
        assertThat(number(third)).isGreaterThan(number(second));
        await(() -> poll("Labels/load", third), l -> l != null);
        assertThat(call("Labels/load", second).get("name").asText()).isEqualTo("la-navy");
    }

    @Test
    void readLabels() {
        final String id = createLabel("lb-one");
        createLabel("lb-two");
        assertThat(call("Labels/load", id).get("name").asText()).isEqualTo("lb-one");
        assertThat(call("Labels/find", json("{'name':'lb-two'}")).get(0).get("name").asText()).isEqualTo("lb-two");
        assertThat(call("Labels/findKeys", json("{'name':'lb-one'}")).get(0).asText()).isEqualTo(id);
        // The lb- keyword counts both labels of this test; the prefix keeps the labels of other
        // tests out.
        assertThat(call("Labels/count", json("{'keyword':'lb-'}")).asInt()).isEqualTo(2);
        // With descending name order and limit 1, the page holds lb-two while total still counts
        // both matches.
        final JsonNode page = call("Labels/query", json("{'keyword':'lb-','orderBy':'name','orderDir':'DESC','limit':1}"));
        assertThat(page.get("total").asInt()).isEqualTo(2);
        assertThat(page.at("/items/0/name").asText()).isEqualTo("lb-two");
    }

    @Test
    void tagEventsKeepTheLabel() {
        final String id = createLabel("lc-tagged");
        assertThat(call("Labels/tagAssigned", id).get("id").asText()).isEqualTo(id);
        call("Labels/tagRemoved", id);
        // Both tag events land on the label event topic under the label id. awaitRecord reads the
        // topic from its beginning, so the earlier TAG_ASSIGNED is still found after the removal.
        assertThat(awaitRecord("main.label.event", id, e -> e.get("name").asText().equals("TAG_REMOVED")))
                .isNotNull();
        awaitRecord("main.label.event", id, e -> e.get("name").asText().equals("TAG_ASSIGNED"));
        // Tag events leave the label's name unchanged.
        assertThat(call("Labels/load", id).get("name").asText()).isEqualTo("lc-tagged");
    }

    @Test
    void deleteLabels() {
        final String one = createLabel("ld-one");
        final String two = createLabel("ld-two");
        createLabel("ld-three");
        call("Labels/delete", json("{'id':'" + one + "'}"));
        call("Labels/deleteByKey", two);
        // Deletes by entity and by key reach the index later, so the count is polled down to one.
        await(() -> call("Labels/count", json("{'keyword':'ld-'}")).asInt(), n -> n == 1);
        // deleteAll answers with one element for the single label matched by name.
        assertThat(call("Labels/deleteAll", json("{'name':'ld-three'}")).size()).isEqualTo(1);
        await(() -> call("Labels/count", json("{'keyword':'ld-'}")).asInt(), n -> n == 0);
    }

    @Test
    void templates() {
        call("Templates/create", json("{'id':'t-welcome','name':'Welcome Mail','shortName':'welcome','description':'greets'}"));
        call("Templates/put", json("{'id':'t-reset','name':'resetPassword','shortName':'reset','description':'reset link'}"));
        await(() -> call("Templates/count", json("{'keyword':'t-'}")).asInt(), n -> n == 2);
        assertThat(refused("Templates/create", 400, json("{'id':'t-reset'}"))).isEqualTo("t-reset exists");

        assertThat(call("Templates/load", "t-welcome").get("name").asText()).isEqualTo("Welcome Mail");
        assertThat(call("Templates/find", json("{'name':'Welcome Mail'}")).size()).isEqualTo(1);
        assertThat(call("Templates/findKeys", json("{'shortName':'reset'}")).toString()).isEqualTo("[\"t-reset\"]");
        assertThat(call("Templates/query", json("{'description':'greets'}")).at("/items/0/id").asText()).isEqualTo("t-welcome");
        assertThat(call("Templates/find", json("{'id':'t-reset'}")).size()).isEqualTo(1);
        // Descending key order puts t-welcome before t-reset. By name, Welcome Mail comes first
        // because a keyword sort ranks upper-case W before lower-case r.
        assertThat(call("Templates/find", json("{'keyword':'t-','orderBy':'key','orderDir':'DESC'}")).get(0).get("id").asText())
                .isEqualTo("t-welcome");
        assertThat(call("Templates/find", json("{'keyword':'t-','orderBy':'name'}")).get(0).get("id").asText())
                .isEqualTo("t-welcome");

        // Merge keeps the fields it is not given, while update replaces the template. Afterwards
        // t-welcome keeps its short name and t-reset has none.
        call("Templates/merge", json("{'id':'t-welcome','description':'hello'}"));
        call("Templates/update", json("{'id':'t-reset','name':'Reset'}"));
        await(() -> poll("Templates/load", "t-reset"), t -> t.get("name").asText().equals("Reset"));
        assertThat(call("Templates/load", "t-reset").get("shortName").isNull()).isTrue();
        assertThat(call("Templates/load", "t-welcome").get("shortName").asText()).isEqualTo("welcome");

        call("Templates/deleteByKey", "t-reset");
        call("Templates/delete", json("{'id':'t-welcome'}"));
        await(() -> call("Templates/count", json("{'keyword':'t-'}")).asInt(), n -> n == 0);
        call("Templates/create", json("{'id':'t-last','name':'last'}"));
        await(() -> poll("Templates/find", json("{'name':'last'}")), t -> t != null && t.size() == 1);
        call("Templates/deleteAll", json("{'name':'last'}"));
        await(() -> poll("Templates/load", "t-last"), t -> t == null);
    }
}
