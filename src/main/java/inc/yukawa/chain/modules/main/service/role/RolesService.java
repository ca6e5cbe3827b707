/*
 * Exposes read-only role lookups for the main module by handing each request straight to a
 * CompositeRepos of RoleInfo: a query result, a stream of matches, or a single role loaded by
 * name.
 */
package inc.yukawa.chain.modules.main.service.role;

import inc.yukawa.chain.base.core.anno.ChainRequest;
import inc.yukawa.chain.base.core.anno.ChainService;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.mono.repos.CompositeRepos;
import inc.yukawa.chain.modules.main.core.aspect.RolesAspect;
import inc.yukawa.chain.security.domain.RoleInfo;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * This service works on {@link RoleInfo} entities.
 */
@Component("main.RolesAspect")
@Profile({"roles-aspect", "all-aspects", "default"})
@ChainService("Roles")
public class RolesService implements RolesAspect {

	private final CompositeRepos<String, RoleInfo, RoleInfo> roleRepo;
	
	public RolesService(CompositeRepos<String, RoleInfo, RoleInfo> roleRepo) {
		this.roleRepo = roleRepo;
	}
  
  // queryRoles and findRoles are both registered under the request name findRoles and take the
  // same filter; this one returns the repository's QueryResult.
  @ChainRequest("findRoles")
  public Mono<QueryResult<RoleInfo>> queryRoles(RoleInfo filter) {
    return roleRepo.query(filter);
  }

  // Streams the matching roles one by one instead of wrapping them in a QueryResult.
  @ChainRequest("findRoles")
  public Flux<RoleInfo> findRoles(RoleInfo filter) {
    return roleRepo.find(filter);
  }
  
  // The role name is the key passed to the repository's load.
  @ChainRequest("loadRole")
  public Mono<RoleInfo> loadRole(String roleName) {
    return roleRepo.load(roleName);
  }
}
