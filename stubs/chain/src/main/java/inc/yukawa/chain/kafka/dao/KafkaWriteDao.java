/* Stand-in for the platform framework (not its source): writes records to one Kafka topic. */
package inc.yukawa.chain.kafka.dao;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;

import java.util.Collections;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.springframework.kafka.core.KafkaTemplate;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class KafkaWriteDao<K, V> implements MonoWriteDao<K, V> {

    private final KafkaTemplate<K, ? super V> template;
    private final String topic;

    public KafkaWriteDao(KafkaTemplate<K, ? super V> template, String topic) {
        this.template = template;
        this.topic = topic;
    }

    /** sends when subscribed and answers the value once the broker has it */
    @Override
    public Mono<V> put(K key, V value) {
        return Mono.defer(() -> Mono.fromFuture(template.send(topic, key, value).completable())).thenReturn(value);
    }

    /** sends a record with no value for the key */
    @Override
    public Mono<Integer> deleteKey(K key) {
        return Mono.defer(() -> Mono.fromFuture(template.send(topic, key, null).completable())).thenReturn(1);
    }

    @Override
    public Flux<HostStoreInfo> meta() {
        final String servers = String.valueOf(template.getProducerFactory().getConfigurationProperties()
                                                      .get(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG));
        return Flux.fromArray(servers.replaceAll("[\\[\\] ]", "").split(","))
                   .map(s -> new HostStoreInfo(s.substring(0, s.lastIndexOf(':')),
                                               Integer.parseInt(s.substring(s.lastIndexOf(':') + 1)),
                                               Collections.singleton(topic)));
    }
}
