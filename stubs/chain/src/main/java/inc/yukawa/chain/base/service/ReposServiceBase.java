/* Stand-in for the platform framework (not its source): a service over a MonoRepository. */
package inc.yukawa.chain.base.service;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.mono.repos.MonoRepository;

import reactor.core.publisher.Flux;

public class ReposServiceBase<K, V, F> extends AspectServiceBase {

    protected final MonoRepository<K, V, F> repository;

    public ReposServiceBase(MonoRepository<K, V, F> repository) {
        this.repository = repository;
    }

    public Flux<HostStoreInfo> meta() {
        return repository.meta();
    }
}
