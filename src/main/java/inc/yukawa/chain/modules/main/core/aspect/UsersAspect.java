/*
 * Declares the reactive user operations of the main module: create, edit, merge and delete emit an
 * EditResult, group changes emit the updated User, role synchronisation streams the users a filter
 * selects, and a password change takes Credentials.
 */
package inc.yukawa.chain.modules.main.core.aspect;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;
import inc.yukawa.chain.security.domain.Credentials;

import java.util.Set;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface UsersAspect {

    Mono<EditResult> createUser(User user);

    Mono<EditResult> editUser(User user);

    Mono<EditResult> mergeUser(User user);

    Mono<EditResult> deleteUser(String userId);

    Mono<User> addGroups(String userId, String orgId, Set<String> groups);

    Mono<User> removeGroups(String userId, String orgId, Set<String> groups);

    Flux<User> synchronizeRoles(UserFilter userFilter);

    Mono<EditResult> changePassword(Credentials credentials);
}
