/*
 * Combines the load, read and write DAOs for groups keyed by name, adding role lookups and checked
 * writes. Roles are resolved by loading each named group and flattening its role list, and
 * getRoleContexts does this once per organisation context. The write methods check the name before
 * building the reactive chain, so a blank name throws IllegalArgumentException at call time rather
 * than as an error signal.
 */
package inc.yukawa.chain.modules.main.service.group;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.CompositeRepos;
import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.core.domain.group.GroupFilter;
import inc.yukawa.chain.security.domain.GroupContext;
import inc.yukawa.chain.security.domain.RoleContext;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Repository("main.GroupsRepo")
@Profile({"groups-aspect", "all-aspects", "default"})
public class GroupsRepo extends CompositeRepos<String, Group, GroupFilter> {

    public GroupsRepo(@Qualifier("main.GroupLoadDao") MonoLoadDao<String, Group> loadDao,
                      @Qualifier("main.GroupReadDao") MonoReadDao<String, Group, GroupFilter> readDao,
                      @Qualifier("main.GroupWriteDao") MonoWriteDao<String, Group> writeDao) {
        super(loadDao, readDao, writeDao);
    }

    public Flux<String> getRoles(Set<String> groups) {
        if (groups == null || groups.isEmpty()) {
            return Flux.empty();
        }
        // The per-group role streams are merged and subscribed together. Their order is not kept,
        // and a role held by two groups is emitted twice.
        return Flux.merge(groups.stream().map(this::getRoles).collect(Collectors.toList()));
    }

    public Flux<RoleContext> getRoleContexts(Set<GroupContext> groupContexts) {
        if (groupContexts == null || groupContexts.isEmpty()) {
            return Flux.empty();
        }
        // Each context's roles are collected into a HashSet, which drops duplicates, and paired
        // with that context's orgId. Contexts may complete in any order.
        return Flux
                .fromIterable(groupContexts)
                .flatMap(c -> getRoles(c.getGroups()).collectList().map(roles -> new RoleContext(c.getOrgId(), new HashSet<>(roles))));
    }

    // A group the load DAO does not emit, or one stored without roles, contributes no roles.
    public Flux<String> getRoles(String group) {
        return loadDao.load(group)
                .filter(g -> g.getRoles() != null)
                .flatMapIterable(Group::getRoles);
    }

    public Mono<Group> insert(Group group) {
        Assert.hasText(group.getName(), "name");
        // An existing group becomes a DuplicateKeyException error thrown from doOnNext, and only
        // an empty load falls through to the write.
        return load(group.getName()).doOnNext(u -> {
            throw new DuplicateKeyException(group.getName());
        }).switchIfEmpty(writeDao.put(group.getName(), group));
    }

    public Mono<Group> delete(Group group) {
        Assert.hasText(group.getName(), "name");
        // Emits the group that was passed in once the key delete completes, not a stored copy.
        return writeDao.deleteKey(group.getName()).thenReturn(group);
    }

    public Mono<Group> put(Group group) {
        Assert.hasText(group.getName(), "name");
        return writeDao.put(group.getName(), group);
    }
}
