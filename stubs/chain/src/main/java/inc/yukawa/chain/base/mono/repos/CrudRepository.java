/* Stand-in for the platform framework (not its source): a repository of keyed entities. */
package inc.yukawa.chain.base.mono.repos;

import inc.yukawa.chain.base.core.domain.Keyed;
import inc.yukawa.chain.base.core.domain.result.QueryResult;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface CrudRepository<K, V extends Keyed<K>, F> {
    Mono<V> load(K key);

    Mono<Long> count(F filter);

    Flux<V> find(F filter);

    Flux<K> findKeys(F filter);

    Mono<QueryResult<V>> query(F filter);

    Mono<V> read(F filter);

    /** refuses an entity whose key exists */
    Mono<V> create(V entity);

    Mono<V> put(V entity);

    Mono<V> update(V entity);

    /** sets the entity's non-null properties */
    Mono<V> merge(V entity);

    Mono<V> delete(V entity);

    Mono<V> deleteByKey(K key);

    Flux<V> deleteAll(F filter);
}
