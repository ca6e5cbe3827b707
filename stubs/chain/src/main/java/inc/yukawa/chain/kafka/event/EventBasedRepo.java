/* Stand-in for the platform framework (not its source): a repository whose writes are named events on a Kafka topic. */
package inc.yukawa.chain.kafka.event;

import inc.yukawa.chain.base.core.domain.Keyed;
import inc.yukawa.chain.base.core.event.ChainEventBean;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.CompositeRepos;
import inc.yukawa.chain.base.mono.repos.CrudRepository;

import java.util.function.BiFunction;

import org.springframework.dao.DuplicateKeyException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Reads go through the read DAO; each write is an event (CREATE, PUT, UPDATE, MERGE, DELETE or a
 * custom name) put under the entity's key, which the entity's KafkaEventHandlerStream folds into
 * the stored entity.
 */
public class EventBasedRepo<K, V extends Keyed<K>, F, E extends ChainEventBean<V>> extends CompositeRepos<K, V, F>
        implements CrudRepository<K, V, F> {

    protected final MonoWriteDao<K, E> eventDao;
    private final BiFunction<String, V, E> eventFactory;

    public EventBasedRepo(MonoReadDao<K, V, F> readDao, MonoWriteDao<K, E> eventDao,
                          BiFunction<String, V, E> eventFactory) {
        super(readDao, null);
        this.eventDao = eventDao;
        this.eventFactory = eventFactory;
    }

    public Mono<E> putEvent(String name, V payload) {
        return eventDao.put(payload.key(), eventFactory.apply(name, payload));
    }

    private Mono<V> write(String name, V entity) {
        return putEvent(name, entity).map(ChainEventBean::getPayload);
    }

    @Override
    public Mono<V> create(V entity) {
        return load(entity.key())
                .flatMap(found -> Mono.<V>error(new DuplicateKeyException(entity.key() + " exists")))
                .switchIfEmpty(write("CREATE", entity));
    }

    @Override
    public Mono<V> put(V entity) {
        return write("PUT", entity);
    }

    @Override
    public Mono<V> update(V entity) {
        return write("UPDATE", entity);
    }

    @Override
    public Mono<V> merge(V entity) {
        return write("MERGE", entity);
    }

    @Override
    public Mono<V> delete(V entity) {
        return write("DELETE", entity);
    }

    @Override
    public Mono<V> deleteByKey(K key) {
        return load(key).flatMap(this::delete);
    }

    @Override
    public Flux<V> deleteAll(F filter) {
        return find(filter).flatMap(this::delete);
    }
}
