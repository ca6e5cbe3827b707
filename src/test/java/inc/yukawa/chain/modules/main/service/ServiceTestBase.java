package inc.yukawa.chain.modules.main.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import stubs.hosts.LocalHosts;

/**
 * The hosts and the application, started once for all test classes; requests go through the
 * router over HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
                properties = "chain.main.pushToken.cleanupCron=* * * * * *")
public abstract class ServiceTestBase {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    static final LocalHosts HOSTS = startHosts();

    @Autowired
    protected WebTestClient web;
    @Autowired
    protected ObjectMapper mapper;

    private static LocalHosts startHosts() {
        try {
            return new LocalHosts(19092, 12181, 19200).start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** called as the context is made, so the hosts start before the application touches them */
    @DynamicPropertySource
    static void hosts(DynamicPropertyRegistry registry) {
        registry.add("spring.kafka.bootstrap-servers", HOSTS::kafkaBootstrap);
        registry.add("spring.elasticsearch.uris", HOSTS::elasticUri);
        registry.add("chain.main.zookeeper.connect", HOSTS::zookeeperConnect);
    }

    private WebTestClient.ResponseSpec exchange(String request, Object... args) {
        return web.post().uri("/" + request).bodyValue(Arrays.asList(args)).exchange();
    }

    /** the answer of a request that succeeds; null for no answer */
    protected JsonNode call(String request, Object... args) {
        final byte[] body = exchange(request, args)
                               .expectStatus().isOk().expectBody().returnResult().getResponseBody();
        return body == null ? null : read(new String(body));
    }

    /** the answer of a request, null while it fails or answers nothing (an index may be starting) */
    protected JsonNode poll(String request, Object... args) {
        final var result = exchange(request, args)
                              .expectBody(String.class).returnResult();
        return result.getStatus().is2xxSuccessful() && result.getResponseBody() != null
               ? read(result.getResponseBody()) : null;
    }

    /** the message of a request that fails with the status */
    protected String refused(String request, int status, Object... args) {
        return exchange(request, args)
                  .expectStatus().isEqualTo(status).expectBody(String.class).returnResult().getResponseBody();
    }

    protected JsonNode read(String json) {
        try {
            return json == null ? NullNode.getInstance() : mapper.readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON written with single quotes */
    protected JsonNode json(String singleQuoted) {
        return read(singleQuoted.replace('\'', '"'));
    }

    /** the stored user, once the index has it */
    protected JsonNode awaitUser(String username, Predicate<JsonNode> done) {
        return await(() -> poll("Users/loadUser", json("{'username':'" + username + "'}")),
                     u -> u != null && done.test(u));
    }

    /** polls until the probe's value is done, for at most 30 s */
    protected static <T> T await(Supplier<T> probe, Predicate<T> done) {
        final long end = System.nanoTime() + TIMEOUT.toNanos();
        T value = probe.get();
        while (!done.test(value)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("still not done: " + value);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            value = probe.get();
        }
        return value;
    }

    /** the latest record for the key (null: none) on the topic that matches; no value reads as JSON null */
    protected JsonNode awaitRecord(String topic, String key, Predicate<JsonNode> match) {
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(
                Map.of("bootstrap.servers", HOSTS.kafkaBootstrap()), new StringDeserializer(), new StringDeserializer())) {
            final TopicPartition partition = new TopicPartition(topic, 0);
            consumer.assign(List.of(partition));
            consumer.seekToBeginning(List.of(partition));
            final JsonNode[] found = {null};
            await(() -> {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(200))) {
                    final JsonNode value = read(r.value());
                    if (Objects.equals(key, r.key()) && match.test(value)) {
                        found[0] = value;
                    }
                }
                return found[0];
            }, v -> v != null);
            return found[0];
        }
    }
}
