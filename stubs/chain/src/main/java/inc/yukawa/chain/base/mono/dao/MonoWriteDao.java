/* Stand-in for the platform framework (not its source): writes and deletes values by key. */
package inc.yukawa.chain.base.mono.dao;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface MonoWriteDao<K, V> {
    /** stores the value under the key and answers it */
    Mono<V> put(K key, V value);

    /** deletes the value under the key and answers the number of deletes sent */
    Mono<Integer> deleteKey(K key);

    /** where this DAO keeps its values */
    Flux<HostStoreInfo> meta();
}
