package inc.yukawa.chain.modules.main.service.org;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.modules.main.core.domain.org.Org;
import inc.yukawa.chain.modules.main.core.domain.org.OrgFilter;

import reactor.core.publisher.Mono;

/**
 * Org records, written under their orgId to the org data topic.
 *
 * @param <F> the filter of org reads, which this service does not serve
 */
public class OrgRepoBase<V extends Org, F extends OrgFilter> {

    protected final MonoWriteDao<String, V> writeDao;

    public OrgRepoBase(MonoWriteDao<String, V> writeDao) {
        this.writeDao = writeDao;
    }

    public Mono<EditResult> create(V org) {
        return writeDao.put(org.getOrgId(), org).map(o -> new EditResult("createOrg", o.getClass(), o.getOrgId()));
    }
}
