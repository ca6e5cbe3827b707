/*
 * Exposes user operations as service requests, each handing off to a UserRepoBase. Edit, create
 * and delete results are wrapped by asEdit with an operation name and the username. Group changes,
 * member lookups, queries and role synchronisation return the repository result directly, and
 * export turns matching users into an Excel byte array through ExcelConverter.
 */
package inc.yukawa.chain.modules.main.service.user;

import inc.yukawa.chain.base.core.anno.ChainRequest;
import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.service.AspectServiceBase;
import inc.yukawa.chain.modules.main.core.aspect.UserAspectGeneric;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;
import inc.yukawa.chain.modules.main.service.excel.ExcelConverter;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.jwt.util.AuthContextHelper;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public abstract class UserServiceBase<V extends User, F extends UserFilter> extends AspectServiceBase implements UserAspectGeneric<V, F> {
   private static final Logger log = LoggerFactory.getLogger(UserServiceBase.class);

   private final UserRepoBase<V, F> repository;
   private final ExcelConverter excelConverter;

   @Autowired private AuthContextHelper authContext;

   public UserServiceBase(UserRepoBase<V, F> repository,
                          ExcelConverter excelConverter) {
      this.repository = repository;
      this.excelConverter = excelConverter;
   }

   @Override
   public Flux<V> findMembers(String groupName) {
      return repository.findMembers(groupName);
   }

   @ChainRequest("findUsers")
   public Mono<QueryResult<V>> queryUsers(F filter) {
      return repository.query(filter);
   }

   public Mono<V> loadUser(String key) {
      // The key becomes a UserFilter and goes through the filter overload below.
      return loadUser(new UserFilter(key));
   }

   @ChainRequest
   public Mono<V> loadUser(UserFilter filter) {
      // raw call: read expects F, a plain UserFilter is passed here
      return ((UserRepoBase) repository).read(filter);
   }

   @ChainRequest
   public Mono<EditResult> editUser(V user) {
      // The repository merges only the user's non-null fields and rewrites the account only when
      // an account, groups or group contexts are supplied.
      return asEdit("updateUser", repository.update(user), user.getUsername());
   }

   @ChainRequest
   public Mono<EditResult> createUser(V user) {
      // A username that already exists makes the repository chain fail with DuplicateKeyException.
      return asEdit("createUser", repository.create(user), user.getUsername());
   }

   @ChainRequest
   public Mono<EditResult> deleteUser(String userId) {
      // The repository deletes the account before the user and then records a "user:delete" event.
      return asEdit("deleteUser", repository.deleteUser(userId), userId);
   }

   @Override
   @ChainRequest
   public Mono<V> addGroups(String userId, String orgId, Set<String> groups) {
      return repository.addGroups(userId, orgId, groups);
   }

   @Override
   @ChainRequest
   public Mono<V> removeGroups(String userId, String orgId, Set<String> groups) {
      return repository.removeGroups(userId, orgId, groups);
   }

   @ChainRequest
   public Flux<Account> synchronizeRoles(F userFilter) {
      // The repository loads all groups once and rewrites the account of every user matching the
      // filter.
      return repository.synchronizeUserGroups(userFilter);
   }

   @ChainRequest
   public Mono<byte[]> exportUsers(F filter) {
      // All matching users are collected in memory before conversion. The filter's fields and
      // headers pick the columns, so the filter must be non-null.
      return repository.find(filter).collectList().map(vs -> excelConverter.toExcel(vs, filter.getFields(), filter.getHeaders()));
   }
}
