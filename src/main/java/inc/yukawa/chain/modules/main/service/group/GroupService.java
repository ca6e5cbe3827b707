/*
 * Exposes group queries and edits as chain requests on top of GroupsRepo. Edits and deletes write
 * through the repo, then poll until the change is visible on load. They then resynchronise the
 * roles of users in the group through UserService and wrap the outcome as an EditResult via
 * asEdit. findGroups and queryGroups share the request name findGroups, and createGroup and
 * editGroup share editGroup.
 */
package inc.yukawa.chain.modules.main.service.group;

import inc.yukawa.chain.base.core.anno.ChainRequest;
import inc.yukawa.chain.base.core.anno.ChainService;
import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.service.AspectServiceBase;
import inc.yukawa.chain.modules.main.core.aspect.GroupAspect;
import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.core.domain.group.GroupFilter;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;
import inc.yukawa.chain.modules.main.service.user.UserService;

import java.time.Duration;
import java.util.Collections;
import java.util.Objects;
import java.util.function.Predicate;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component("main.GroupAspect")
@Profile({"groups-aspect", "all-aspects", "default"})
@ChainService("Groups")
public class GroupService extends AspectServiceBase implements GroupAspect {

    private static final Logger LOG = LoggerFactory.getLogger(GroupService.class);

    private final GroupsRepo repo;
    private final UserService userService;

    public GroupService(GroupsRepo repo, UserService userService) {
        this.repo = repo;
        this.userService = userService;
    }

    @ChainRequest
    public Flux<Group> findGroups(GroupFilter filter) {
        return repo.find(filter);
    }

    // Returns the matches wrapped in a QueryResult instead of streaming them.
    @ChainRequest(value = "findGroups")
    public Mono<QueryResult<Group>> queryGroups(GroupFilter filter) {
        return repo.query(filter);
    }

    @ChainRequest
    public Mono<Group> loadGroup(String key) {
        return repo.load(key);
    }

    @ChainRequest(value = "editGroup")
    public Mono<EditResult> createGroup(Group group) {
        // insert fails with DuplicateKeyException when a group with that name already exists, and
        // no role synchronisation runs on this path.
        return asEdit("createGroup", repo.insert(group), group.getName());
    }

    @ChainRequest(value = "editGroup")
    public Mono<EditResult> editGroup(Group group) {
        // After the put, the chain waits until a load returns the same roles as the saved group,
        // so the user sync sees the new roles. synchronizeGroup is called while the chain is
        // built, so its log line appears before the put runs, but the sync it returns runs only
        // after polling completes.
        Mono<Group> groupMono = repo.put(group)
                .flatMap(saved -> untilPresent(saved.key(), saved))
                .then(synchronizeGroup(group));
        return asEdit("editGroup", groupMono, group.getName());
    }

    @ChainRequest
    public Mono<EditResult> deleteGroup(String groupId) {
        // The delete counts as visible once a load finds nothing, which the poller turns into a
        // group without a name.
        Mono<Group> groupMono = repo.delete(new Group(groupId))
                .flatMap(saved -> untilSatisfies(saved.key(), g -> g.getName() == null))
                .then(synchronizeGroup(new Group(groupId, Collections.emptyList())));
        return asEdit("deleteGroup", groupMono, groupId);
    }

    // Selects users whose groups contain this group's name and resynchronises their roles.
    // collectList waits for all of them before the given group is emitted.
    private Mono<Group> synchronizeGroup(Group group) {
        LOG.info("synchronizeGroup: {}", group);
        UserFilter f = new UserFilter();
        f.setGroups(Collections.singleton(group.getName()));
        return userService.synchronizeRoles(f).collectList().thenReturn(group);
    }

    // Polls the repo every 100 ms and emits the first loaded group that passes the condition (a
    // group that is gone loads as one without a name). It
    // fails with a TimeoutException after 10 s, which is about 100 polls. Slow loads can overlap
    // because each tick starts a new load.
    public Mono<Group> untilSatisfies(@NotNull String key, Predicate<Group> condition) {
        // skipUntil drops loads until the condition first holds, and next takes that group and
        // cancels the interval.
        return Flux.interval(Duration.ofMillis(100))
                .flatMap(attempt -> repo.load(key).defaultIfEmpty(new Group()))
                .skipUntil(condition::test).next()
                .timeout(Duration.ofMillis(10 * 1000)); // up to 10 seconds
    }

    public Mono<Group> untilPresent(@NotNull String key, Group value) {
        return this.untilSatisfies(key, hasSameRolesAs(value));
    }

    Predicate<Group> hasSameRolesAs(Group value) {
        // Objects.equals also treats two null role lists as equal.
        return fetched -> Objects.equals(value.getRoles(), fetched.getRoles());
    }

}
