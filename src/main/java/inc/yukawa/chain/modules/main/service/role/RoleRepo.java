/*
 * Role repository for the main module that combines a load DAO and a read DAO over RoleInfo, with
 * RoleInfo also used as the filter type.
 */
package inc.yukawa.chain.modules.main.service.role;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.repos.CompositeRepos;
import inc.yukawa.chain.security.domain.RoleInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Repository;

/**
 * Main Specific Role Repository
 */
@Repository("main.RoleRepo")
@Profile({"roles-aspect", "all-aspects", "default"})
public class RoleRepo extends CompositeRepos<String, RoleInfo, RoleInfo> {

  @Autowired
  public RoleRepo(MonoLoadDao<String, RoleInfo> loadDao, MonoReadDao<String, RoleInfo, RoleInfo> readDao) {
    // Passes null as the third CompositeRepos argument; only the load and read DAOs are supplied.
    super(loadDao, readDao, null);
  }
}
