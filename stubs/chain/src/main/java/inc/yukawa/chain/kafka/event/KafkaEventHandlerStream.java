/* Stand-in for the platform framework (not its source): the Kafka Streams job that folds an entity's events. */
package inc.yukawa.chain.kafka.event;

import inc.yukawa.chain.base.core.event.ChainEventBean;

import java.time.Duration;
import java.util.Properties;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.kstream.Aggregator;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Grouped;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.kstream.Produced;
import org.apache.kafka.streams.state.Stores;
import org.springframework.context.SmartLifecycle;

/**
 * Folds the events of the event topic per key with the handler (state in memory, restored from
 * its changelog), hands the folded events to eventPostProcess, then writes each entity to the data
 * topic (no value once it is deleted). Starts with the application context, after the topics exist.
 */
public class KafkaEventHandlerStream<K, V, E extends ChainEventBean<V>> implements SmartLifecycle {

    protected final Properties streamProps;
    protected final NewTopic dataTopic;
    protected final NewTopic eventTopic;
    protected final Serde<K> keySerde;
    protected final Serde<V> valueSerde;
    protected final Serde<E> eventSerde;
    protected final Aggregator<Object, E, E> eventHandler;
    private KafkaStreams streams;

    public KafkaEventHandlerStream(Properties streamProps, NewTopic dataTopic, NewTopic eventTopic,
                                   Serde<K> keySerde, Serde<V> valueSerde, Serde<E> eventSerde,
                                   Aggregator<Object, E, E> eventHandler) {
        this.streamProps = streamProps;
        this.dataTopic = dataTopic;
        this.eventTopic = eventTopic;
        this.keySerde = keySerde;
        this.valueSerde = valueSerde;
        this.eventSerde = eventSerde;
        this.eventHandler = eventHandler;
    }

    protected Topology topology() {
        final StreamsBuilder builder = new StreamsBuilder();
        final KStream<K, E> folded = builder.stream(eventTopic.name(), Consumed.with(keySerde, eventSerde))
                .groupByKey(Grouped.with(keySerde, eventSerde))
                .aggregate(() -> null, eventHandler,
                           Materialized.<K, E>as(Stores.inMemoryKeyValueStore(eventTopic.name() + "-store"))
                                       .withKeySerde(keySerde).withValueSerde(eventSerde))
                .toStream();
        eventPostProcess(folded)
                .mapValues(evt -> evt == null ? null : evt.getPayload())
                .to(dataTopic.name(), Produced.with(keySerde, valueSerde));
        return builder.build();
    }

    /** the folded events, before their entities go to the data topic */
    protected KStream<K, E> eventPostProcess(KStream<K, E> stream) {
        return stream;
    }

    @Override
    public void start() {
        streams = new KafkaStreams(topology(), streamProps);
        streams.start();
    }

    @Override
    public void stop() {
        streams.close(Duration.ofSeconds(10));
        streams = null;
    }

    @Override
    public boolean isRunning() {
        return streams != null;
    }
}
