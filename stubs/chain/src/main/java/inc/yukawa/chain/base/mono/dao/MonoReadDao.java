/* Stand-in for the platform framework (not its source): finds values by a filter. */
package inc.yukawa.chain.base.mono.dao;

import inc.yukawa.chain.base.core.domain.result.QueryResult;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface MonoReadDao<K, V, F> extends MonoLoadDao<K, V> {
    Flux<V> find(F filter);

    Flux<K> findKeys(F filter);

    Mono<Long> count(F filter);

    Mono<QueryResult<V>> query(F filter);

    /** the single match, empty when there is none, an error when there are more */
    default Mono<V> read(F filter) {
        return find(filter).singleOrEmpty();
    }

    /** the matches by key */
    Mono<Map<K, V>> map(F filter);
}
