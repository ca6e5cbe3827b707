/*
 * Smoke test of the started application: it answers its version and reads back a setting it has
 * just written.
 */
package inc.yukawa.chain.modules.main.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StartTest extends ServiceTestBase {

    @Test
    void answersVersionAndReadsWhatItWrote() {
        assertThat(call("Settings/findVersion").asText()).isEqualTo("2.0.7");

        call("Settings/editSetting", Map.of("id", "start", "module", "test", "value", "on"));
        // The written setting reaches the read side later, so the load is polled until it answers.
        final JsonNode loaded = await(() -> poll("Settings/loadSetting", "start"), s -> s != null);
        assertThat(loaded.get("value").asText()).isEqualTo("on");
    }
}
