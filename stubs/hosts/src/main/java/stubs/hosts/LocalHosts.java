/*
 * Stand-in for the platform's hosts (local runs and tests only): in one JVM, a Kafka broker with its
 * ZooKeeper (spring-kafka-test's EmbeddedKafkaBroker), an Elasticsearch 7.17 node with HTTP on
 * loopback, and a data sink standing in for a Kafka-to-Elasticsearch connector: each record of a
 * topic main.<x>.data becomes the document <record key> of index main-<x> (no value deletes it),
 * refreshed at once.
 */
package stubs.hosts;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;
import org.elasticsearch.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

import ch.qos.logback.classic.Level;

public class LocalHosts implements AutoCloseable {

    static {
        // Elasticsearch needs log4j-core, not the SLF4J bridge, behind log4j-api
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.core.impl.Log4jContextFactory");
        // Netty may already have been set up in this JVM (WebFlux in tests)
        System.setProperty("es.set.netty.runtime.available.processors", "false");
    }

    private static final Pattern DATA_TOPIC = Pattern.compile("main\\.([^.]+)\\.data");

    private final int kafkaPort;
    private final int zookeeperPort;
    private final int elasticPort;
    private EmbeddedKafkaBroker kafka;
    private Node elastic;
    private Thread sink;
    private volatile boolean running;

    public LocalHosts(int kafkaPort, int zookeeperPort, int elasticPort) {
        this.kafkaPort = kafkaPort;
        this.zookeeperPort = zookeeperPort;
        this.elasticPort = elasticPort;
    }

    /** ports from -Dhosts.kafka.port, -Dhosts.zookeeper.port, -Dhosts.elastic.port (9092, 2181, 9200) */
    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        final LocalHosts hosts = new LocalHosts(Integer.getInteger("hosts.kafka.port", 9092),
                                                Integer.getInteger("hosts.zookeeper.port", 2181),
                                                Integer.getInteger("hosts.elastic.port", 9200)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(hosts::close));
        System.out.println("Kafka " + hosts.kafkaBootstrap() + ", ZooKeeper " + hosts.zookeeperConnect()
                           + ", Elasticsearch " + hosts.elasticUri() + " (Ctrl-C stops them)");
        Thread.currentThread().join();
    }

    public LocalHosts start() throws Exception {
        kafka = new EmbeddedKafkaBroker(1, false, 1).kafkaPorts(kafkaPort).zkPort(zookeeperPort);
        kafka.afterPropertiesSet();
        final Settings settings = Settings.builder()
                .put("path.home", Files.createTempDirectory("local-elastic").toString())
                .put("cluster.name", "local-hosts")
                .put("node.name", "local")
                .put("network.host", "_local_")
                .put("http.port", elasticPort)
                .put("transport.port", elasticPort + 100)
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("discovery.type", "single-node")
                // a full disk must not make the indices read-only
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        elastic = new ElasticNode(settings).start();
        running = true;
        sink = new Thread(this::sink, "local-hosts-data-sink");
        sink.setDaemon(true);
        sink.start();
        return this;
    }

    public String kafkaBootstrap() {
        return "localhost:" + kafkaPort;
    }

    public String zookeeperConnect() {
        return "localhost:" + zookeeperPort;
    }

    public String elasticUri() {
        return "http://localhost:" + elasticPort;
    }

    private void sink() {
        final Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaBootstrap());
        props.put(ConsumerConfig.GROUP_ID_CONFIG, "local-hosts-data-sink");
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        // new data topics are found within a second
        props.put(ConsumerConfig.METADATA_MAX_AGE_CONFIG, 1000);
        final Client client = elastic.client();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(),
                                                                          new StringDeserializer())) {
            // each index is made as soon as its topic is found, so that reads never meet one that is starting
            consumer.subscribe(DATA_TOPIC, new ConsumerRebalanceListener() {
                @Override
                public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
                    partitions.forEach(p -> createIndex(client, index(p.topic())));
                }

                @Override
                public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
                }
            });
            while (running) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                    if (record.key() == null) {
                        continue;
                    }
                    final String index = index(record.topic());
                    try {
                        if (record.value() == null) {
                            // Each delete and index call asks for an immediate refresh, unlike
                            // Elasticsearch's default of refreshing about once a second, so a
                            // search right after the record is written already finds the change.
                            client.delete(new DeleteRequest(index, record.key())
                                                  .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)).actionGet();
                        } else {
                            client.index(new IndexRequest(index).id(record.key()).source(record.value(), XContentType.JSON)
                                                                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE))
                                  .actionGet();
                        }
                    } catch (RuntimeException e) {
                        System.err.println("data sink: " + index + "/" + record.key() + " not written: " + e);
                    }
                }
            }
        }
    }

    private static String index(String dataTopic) {
        final Matcher topic = DATA_TOPIC.matcher(dataTopic);
        return topic.matches() ? "main-" + topic.group(1).toLowerCase() : dataTopic;
    }

    private static void createIndex(Client client, String index) {
        try {
            // Each index is made with no replicas. Elasticsearch's default is one replica, which a
            // single node could never place, so the index would stay yellow.
            client.admin().indices().create(new CreateIndexRequest(index, Settings.builder()
                    .put("index.number_of_replicas", 0).build())).actionGet();
        } catch (ResourceAlreadyExistsException e) {
            // made before
        }
    }

    @Override
    public void close() {
        running = false;
        try {
            sink.join(5000);
            elastic.close();
            elastic.awaitClose(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.err.println("Elasticsearch did not stop: " + e);
        }
        kafka.destroy();
    }

    private static class ElasticNode extends Node {
        ElasticNode(Settings settings) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "local"),
                  List.of(Netty4Plugin.class), true);
        }
    }
}
