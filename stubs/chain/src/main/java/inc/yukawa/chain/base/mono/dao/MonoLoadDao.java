/* Stand-in for the platform framework (not its source): loads one value by key. */
package inc.yukawa.chain.base.mono.dao;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface MonoLoadDao<K, V> {
    /** the value, or empty when there is none */
    Mono<V> load(K key);

    /** where this DAO keeps its values */
    Flux<HostStoreInfo> meta();
}
