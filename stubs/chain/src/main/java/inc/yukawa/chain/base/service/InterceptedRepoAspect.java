/* Stand-in for the platform framework (not its source): a service over a CrudRepository whose methods are no requests of their own. */
package inc.yukawa.chain.base.service;

import inc.yukawa.chain.base.core.domain.Keyed;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.mono.repos.CrudRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class InterceptedRepoAspect<K, V extends Keyed<K>, F> {

    protected final CrudRepository<K, V, F> repo;

    public InterceptedRepoAspect(CrudRepository<K, V, F> repo) {
        this.repo = repo;
    }

    public Mono<V> load(K key) {
        return repo.load(key);
    }

    public Mono<Long> count(F filter) {
        return repo.count(filter);
    }

    public Flux<V> find(F filter) {
        return repo.find(filter);
    }

    public Flux<K> findKeys(F filter) {
        return repo.findKeys(filter);
    }

    public Mono<QueryResult<V>> query(F filter) {
        return repo.query(filter);
    }

    public Mono<V> create(V entity) {
        return repo.create(entity);
    }

    public Mono<V> put(V entity) {
        return repo.put(entity);
    }

    public Mono<V> update(V entity) {
        return repo.update(entity);
    }

    public Mono<V> merge(V entity) {
        return repo.merge(entity);
    }

    public Mono<V> delete(V entity) {
        return repo.delete(entity);
    }

    public Mono<V> deleteByKey(K key) {
        return repo.deleteByKey(key);
    }

    public Flux<V> deleteAll(F filter) {
        return repo.deleteAll(filter);
    }
}
