/*
 * Declares group-membership operations over a User subtype V: streaming a named group's members,
 * and adding or removing a set of groups for a user in an org, each emitting the updated user.
 */
package inc.yukawa.chain.modules.main.core.aspect;

import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;

import java.util.Set;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface UserAspectGeneric<V extends User, F extends UserFilter> {

    Flux<V> findMembers(String groupName);

    Mono<V> addGroups(String userId, String orgId, Set<String> groups);

    Mono<V> removeGroups(String userId, String orgId, Set<String> groups);
}
