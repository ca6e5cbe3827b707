/* Stand-in for the platform framework (not its source): a repository joining a load, a read and a write DAO. */
package inc.yukawa.chain.base.mono.repos;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.mono.dao.MonoDao;
import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class CompositeRepos<K, V, F> implements MonoRepository<K, V, F> {

    protected final MonoLoadDao<K, V> loadDao;
    protected final MonoReadDao<K, V, F> readDao;
    protected final MonoWriteDao<K, V> writeDao;

    public CompositeRepos(MonoDao<K, V, F> dao) {
        this(dao, dao, dao);
    }

    public CompositeRepos(MonoReadDao<K, V, F> readDao, MonoWriteDao<K, V> writeDao) {
        this(readDao, readDao, writeDao);
    }

    /** a null write DAO makes a read-only repository */
    public CompositeRepos(MonoLoadDao<K, V> loadDao, MonoReadDao<K, V, F> readDao, MonoWriteDao<K, V> writeDao) {
        this.loadDao = loadDao;
        this.readDao = readDao;
        this.writeDao = writeDao;
    }

    @Override
    public Mono<V> load(K key) {
        return loadDao.load(key);
    }

    @Override
    public Flux<V> find(F filter) {
        return readDao.find(filter);
    }

    public Flux<K> findKeys(F filter) {
        return readDao.findKeys(filter);
    }

    public Mono<Long> count(F filter) {
        return readDao.count(filter);
    }

    @Override
    public Mono<QueryResult<V>> query(F filter) {
        return readDao.query(filter);
    }

    public Mono<V> read(F filter) {
        return readDao.read(filter);
    }

    public Mono<Map<K, V>> map(F filter) {
        return readDao.map(filter);
    }

    public Mono<V> put(K key, V value) {
        return writeDao.put(key, value);
    }

    public Mono<Integer> deleteKey(K key) {
        return writeDao.deleteKey(key);
    }

    @Override
    public Mono<EditResult> edit(K key, V value) {
        return put(key, value).map(v -> new EditResult("edit", v.getClass(), String.valueOf(key)));
    }

    @Override
    public Mono<EditResult> removeKey(K key) {
        return deleteKey(key).map(n -> new EditResult("remove", n.getClass(), String.valueOf(key)));
    }

    @Override
    public Flux<HostStoreInfo> meta() {
        return Flux.concat(readDao.meta(),
                           loadDao == readDao ? Flux.empty() : loadDao.meta(),
                           writeDao == null ? Flux.empty() : writeDao.meta());
    }
}
