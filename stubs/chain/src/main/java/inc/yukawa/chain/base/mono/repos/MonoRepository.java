/* Stand-in for the platform framework (not its source): a repository answering edit results. */
package inc.yukawa.chain.base.mono.repos;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.QueryResult;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface MonoRepository<K, V, F> {
    Mono<V> load(K key);

    Flux<V> find(F filter);

    Mono<QueryResult<V>> query(F filter);

    Mono<EditResult> edit(K key, V value);

    Mono<EditResult> removeKey(K key);

    Flux<HostStoreInfo> meta();
}
