/* Stand-in for the platform framework (not its source): a service offering a CrudRepository's methods as requests. */
package inc.yukawa.chain.base.service;

import inc.yukawa.chain.base.core.anno.ChainRequest;
import inc.yukawa.chain.base.core.domain.Keyed;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.mono.repos.CrudRepository;

import java.util.function.Consumer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class RepoAspectBase<K, V extends Keyed<K>, F> extends InterceptedRepoAspect<K, V, F> {

    /** gives an entity without a key its key before it is written */
    private final Consumer<V> keyAssigner;

    public RepoAspectBase(CrudRepository<K, V, F> repo) {
        this(repo, null);
    }

    public RepoAspectBase(CrudRepository<K, V, F> repo, Consumer<V> keyAssigner) {
        super(repo);
        this.keyAssigner = keyAssigner;
    }

    private V withKey(V entity) {
        if (keyAssigner != null && entity.key() == null) {
            keyAssigner.accept(entity);
        }
        return entity;
    }

    @Override
    @ChainRequest
    public Mono<V> load(K key) {
        return super.load(key);
    }

    @Override
    @ChainRequest
    public Mono<Long> count(F filter) {
        return super.count(filter);
    }

    @Override
    @ChainRequest
    public Flux<V> find(F filter) {
        return super.find(filter);
    }

    @Override
    @ChainRequest
    public Flux<K> findKeys(F filter) {
        return super.findKeys(filter);
    }

    @Override
    @ChainRequest
    public Mono<QueryResult<V>> query(F filter) {
        return super.query(filter);
    }

    @Override
    @ChainRequest
    public Mono<V> create(V entity) {
        return super.create(withKey(entity));
    }

    @Override
    @ChainRequest
    public Mono<V> put(V entity) {
        return super.put(withKey(entity));
    }

    @Override
    @ChainRequest
    public Mono<V> update(V entity) {
        return super.update(withKey(entity));
    }

    @Override
    @ChainRequest
    public Mono<V> merge(V entity) {
        return super.merge(withKey(entity));
    }

    @Override
    @ChainRequest
    public Mono<V> delete(V entity) {
        return super.delete(entity);
    }

    @Override
    @ChainRequest
    public Mono<V> deleteByKey(K key) {
        return super.deleteByKey(key);
    }

    @Override
    @ChainRequest
    public Flux<V> deleteAll(F filter) {
        return super.deleteAll(filter);
    }
}
