/*
 * Keeps user records, their security accounts and a stream of user events in step through reactive
 * chains. Create, update, insert-or-replace, group changes and delete write the user through the
 * inherited DAOs, record a UserEvent tagged "user:create", "user:edit" or "user:delete" via
 * eventWriteDao, and write or remove the matching Account through AccountRepo. Each account is
 * derived from the user: the credentials username is copied, roles and role contexts are resolved
 * from groups and group contexts through GroupsRepo, and user details, groups, group contexts, org
 * ids and the default org id are copied into the account details under configurable keys. Group
 * synchronisation rebuilds the accounts of every matching user from one map of all groups.
 * Subclasses can change how updates are merged by overriding mergeUser.
 */
package inc.yukawa.chain.modules.main.service.user;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.mono.dao.MonoDao;
import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.CompositeRepos;
import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.core.domain.group.GroupFilter;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;
import inc.yukawa.chain.modules.main.core.event.user.UserEvent;
import inc.yukawa.chain.modules.main.service.group.GroupsRepo;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.AccountStatus;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.domain.GroupContext;
import inc.yukawa.chain.security.domain.RoleContext;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;

public abstract class UserRepoBase<V extends User, F extends UserFilter> extends CompositeRepos<String, V, F> {
   private static final Logger log = LoggerFactory.getLogger(UserRepoBase.class);

   /**
    * These three collaborators are set only by the last constructor or the setters; with the other
    * constructors they stay null until the setters are called, and every account, group or event
    * method needs them.
    */
   protected GroupsRepo groupsRepo;
   protected AccountRepo accRepo;
   protected MonoWriteDao<String, UserEvent> eventWriteDao;
   /**
    * With the default true, groups and group contexts are copied into account details; the flag
    * below does the same for org ids and the default org id.
    */
   @Value("${chain.security.account.details.includeGroups:true}")
   protected boolean includeGroupsAsDetails;
   @Value("${chain.security.account.details.includeOrganisationIds:true}")
   protected boolean includeOrganisationIdsAsDetails;
   @Value("${chain.security.account.details.groupsKey:groups}")
   @Deprecated
   protected String groupsKey;
   @Value("${chain.security.account.details.groupContextsKey:groupContexts}")
   protected String groupContextsKey;
   @Value("${chain.security.account.details.organisationIdsKey:organisationIds}")
   protected String organisationIdsKey;
   @Value("${chain.security.account.details.defaultOrgIdKey:defaultOrgId}")
   protected String defaultOrgIdKey;
   /**
    * The SpEL default null means no org is assigned unless the property is configured.
    */
   @Value("${chain.main.user.default.orgId:#{null}}")
   protected String defaultOrgId;

   public UserRepoBase(MonoDao<String, V, F> dao) {
      super(dao);
   }

   public UserRepoBase(MonoLoadDao<String, V> loadDao, MonoReadDao<String, V, F> readDao,
         MonoWriteDao<String, V> writeDao) {
      super(loadDao, readDao, writeDao);
   }

   public UserRepoBase(
         MonoReadDao<String, V, F> readDao,
         MonoWriteDao<String, V> writeDao,
         GroupsRepo groupsRepo,
         AccountRepo accRepo,
         MonoWriteDao<String, UserEvent> eventWriteDao) {
      super(readDao, writeDao);
      this.groupsRepo = groupsRepo;
      this.accRepo = accRepo;
      this.eventWriteDao = eventWriteDao;
   }

   // ========= CRUD ========

   /**
    * Creates user record
    *
    * @param user user
    * @return created user
    * @throws DuplicateKeyException if user exists already
    */
   public Mono<V> create(V user) {
      hasUsername(user);
      // if user has no org, assign to default one and save
      withDefaultOrgId(user, defaultOrgId);
      // extractAccount runs eagerly here and clears the account from the user object, so the user
      // written below is stored without its account. initStatus fills a missing status.
      final Mono<Account> acc = extractAccount(user).map(this::initStatus);
      String username = user.getUsername();
      // An existing user turns the chain into a DuplicateKeyException error; only an empty load
      // falls through to the write.
      return load(username).doOnNext(u -> {
         throw new DuplicateKeyException(username);
      })
            .switchIfEmpty(writeDao.put(username, user))
            .zipWhen(u -> eventWriteDao.put(u.getUsername(), new UserEvent("user:create", u)))
            .map(Tuple2::getT1)
            .zipWhen(u -> acc.zipWhen(accRepo::putAccount))
            .map(Tuple2::getT1);
   }

   /**
    * Update user, account updated only if account or groups are provided
    *
    * @param user user
    * @return updated user or error if not exists
    */
   public Mono<V> update(V user) {
      // Only the incoming fields steer the account decision; the stored user is not consulted for
      // it.
      hasUsername(user);
      // if user has no org, assign to default one and save
      withDefaultOrgId(user, defaultOrgId);

      // don't update account if none of groups provided
      if (user.getAccount() == null && user.getGroups() == null && user.getGroupContexts() == null) {
         return updateUser(user);
      } else {
         // extractAccount must run before updateUser, which nulls the user's account; in the
         // reverse order a supplied account would be lost. Roles are set only when the incoming
         // user carries groups, and role contexts only when it carries group contexts.
         Mono<Account> acc = extractAccount(user);
         // zipWhen drops the user if putAccount completes empty, so the returned Mono would then
         // complete empty.
         return updateUser(user).zipWhen(u -> acc.zipWhen(accRepo::putAccount)).map(Tuple2::getT1);
      }
   }

   /**
    * Insert if not exists yet
    * If exists, replace with provided
    *
    * @param user user
    * @return result
    */
   public Mono<V> insertOrReplace(V user) {
      hasUsername(user);
      // if user has no org, assign to default one and save
      withDefaultOrgId(user, defaultOrgId);

      Mono<Account> acc = extractAccount(user);
      // Unlike create, no existence check is made and the event is always "user:edit". zipWith
      // subscribes to the account chain alongside the user chain, not after it, so the two writes
      // are not ordered.
      return super.put(user.getUsername(), user)
            .zipWhen(u -> eventWriteDao.put(u.getUsername(), new UserEvent("user:edit", u)))
            .map(Tuple2::getT1)
            .zipWith(acc.zipWhen(accRepo::putAccount))
            .map(Tuple2::getT1);
   }

   private Mono<V> updateUser(V user) {
      hasUsername(user);
      // do not update account here
      user.setAccount(null);
      // The merger ignores its second argument and merges the captured user into the loaded one;
      // this is why mergeUpdate may be given a null value.
      return mergeUpdate(user.getUsername(), user, (current, update) -> mergeUser(user, current));
   }

   /**
    * Can be used in subclasses for merging user attributes
    * By default provided user simply replaces current with non null attributes only
    *
    * @param user    user
    * @param current current version
    * @return merged
    */
   protected V mergeUser(V user, V current) {
      // Each non-null incoming field replaces the stored one, and null fields keep the stored
      // values. For example, an update with only person set changes the person alone, while an
      // empty groups set is non-null and clears the stored groups.
      if (user.getPerson() != null) {
         current.setPerson(user.getPerson());
      }
      if (user.getGroups() != null) {
         current.setGroups(user.getGroups());
      }
      if (user.getGroupContexts() != null) {
         current.setGroupContexts(user.getGroupContexts());
      }
      if (user.getOrgIds() != null) {
         current.setOrgIds(user.getOrgIds());
      }
      if (user.getDetails() != null) {
         current.setDetails(user.getDetails());
      }
      return current;
   }

   /**
    * Delete user if exists
    *
    * @param username username
    * @return delete result
    */
   public Mono<Integer> deleteUser(String username) {
      // The account is deleted first, then the user key. The event carries only a bare User built
      // from the username.
      Objects.requireNonNull(username, "username");
      // first account, then user, then user event
      return accRepo
            .deleteAccount(username)
            .then(deleteKey(username))
            .zipWhen(u -> eventWriteDao.put(username, new UserEvent("user:delete", new User(username))))
            .map(Tuple2::getT1);
   }

   public Mono<V> mergeUpdate(String key, V value, BiFunction<V, V, V> merger) {
      Objects.requireNonNull(key, "key");
      Objects.requireNonNull(merger, "merger");
      // A missing key becomes a DataIntegrityViolationException, not an empty result.
      return load(key)
            .switchIfEmpty(Mono.error(new DataIntegrityViolationException("not found: " + key)))
            .map(current -> merger.apply(current, value))

            .zipWith(ReactiveSecurityContextHolder.getContext().defaultIfEmpty(new SecurityContextImpl()))
            .doOnNext(tuple -> {
               // The principal's toString is the author; with no authentication it is null. The
               // Change timestamp is taken when the update runs.
               String changedBy = Optional.ofNullable(tuple.getT2().getAuthentication())
                     .map(Authentication::getPrincipal)
                     .map(Object::toString)
                     .orElse(null);
               tuple.getT1().setChange(new Change(changedBy, new Date()));
            })
            .map(Tuple2::getT1)

            .flatMap(updated -> writeDao.put(key, updated))
            .zipWhen(u -> eventWriteDao.put(u.getUsername(), new UserEvent("user:edit", u)))
            .map(Tuple2::getT1);
   }

   public Mono<Group> synchronizeGroup(Group group) {
      log.info("synchronizeGroup: {}", group);

      // The filter selects users whose groups contain this group's name.
      F filter = userInGroupFilter(group);

      return groupsRepo.map(new GroupFilter())
            .doOnNext(m -> m.put(group.getName(), group))
            .flatMapMany(m -> synchronizeUserGroups(filter, m))
            .then(Mono.just(group));
   }

   /**
    * Appends groups to user
    * Creates Group context if not exists
    *
    * @param username username
    * @param orgId    organisation
    * @param groups   groups
    * @return updated user
    */
   public Mono<V> addGroups(String username, String orgId, Set<String> groups) {
      return modifyGroups(username, orgId, groups, this::appendGroups);
   }

   /**
    * Removes groups from user
    *
    * @param username username
    * @param orgId    organisation
    * @param groups   groups
    * @return updated user
    */
   public Mono<V> removeGroups(String username, String orgId, Set<String> groups) {
      return modifyGroups(username, orgId, groups, this::removeGroups);
   }

   protected Mono<V> modifyGroups(
         String username, String orgId, Set<String> groups, BiFunction<V, GroupContext, V> groupMerger) {
      // A null username, orgId or groups set fails at once with NullPointerException, before any
      // load.
      Objects.requireNonNull(username, "username");
      Objects.requireNonNull(orgId, "orgId");
      Objects.requireNonNull(groups, "groups");
      // The group set is wrapped in a GroupContext for orgId, and groupMerger applies it to the
      // loaded user. The merged user is stamped, written and logged as "user:edit" by mergeUpdate.
      return mergeUpdate(username, null, (current, update) -> groupMerger.apply(current, new GroupContext(orgId, groups)))
            .map(u -> {
               // Any loaded account is replaced with Account(username), so extractAccount then
               // rebuilds credentials, roles, role contexts and details from the updated groups.
               // The account is written after the user, and the user is the result.
               u.setAccount(new Account(u.getUsername()));
               return u;
            })
            .zipWhen(u -> extractAccount(u).flatMap(accRepo::putAccount), (user, account) -> user);
   }

   protected V appendGroups(V user, GroupContext groups) {
      if (user.getGroupContexts() == null) {
         user.setGroupContexts(new HashSet<>());
      }
      // For example, with contexts {A: {x}}, appending (A, {y}) gives {A: {x, y}}, while appending
      // (B, {z}) adds a new context B with {z}.
      GroupContext ctx = user.getGroupContexts().stream()
            .filter(c -> Objects.equals(groups.getOrgId(), c.getOrgId()))
            .findAny()
            .orElse(null);
      if (ctx == null) {
         ctx = new GroupContext(groups.getOrgId(), new HashSet<>());
         user.getGroupContexts().add(ctx);
      }
      ctx.getGroups().addAll(groups.getGroups());
      return user;
   }

   protected V removeGroups(V user, GroupContext groups) {
      if (user.getGroupContexts() == null) {
         user.setGroupContexts(new HashSet<>());
      }
      // When no context matches orgId, a detached empty context is used, so nothing is removed and
      // no context is added to the user.
      GroupContext ctx = user.getGroupContexts().stream()
            .filter(c -> Objects.equals(groups.getOrgId(), c.getOrgId()))
            .findAny()
            .orElse(new GroupContext(groups.getOrgId(), new HashSet<>()));
      ctx.getGroups().removeAll(groups.getGroups());
      return user;
   }

   public Flux<V> findMembers(String groupName) {
      return find(userInGroupFilter(new Group(groupName)));
   }

   /**
    * The unchecked cast lets a plain UserFilter stand in for F; a subclass with a narrower F can
    * override this to build its own filter type.
    */
   protected F userInGroupFilter(Group group) {
      UserFilter f = new UserFilter();
      f.setGroups(Collections.singleton(group.getName()));
      return (F) f;
   }

   public Flux<Account> synchronizeUserGroups(F filter) {
      // All groups are loaded once into a map so that each user's roles resolve without further
      // lookups.
      return groupsRepo.map(new GroupFilter())
            .flatMapMany(m -> synchronizeUserGroups(filter, m));
   }

   /**
    * Update all accounts based on filtered users
    *
    * @param filter    user filter
    * @param allGroups all groups map code->group
    */
   public Flux<Account> synchronizeUserGroups(F filter, Map<String, Group> allGroups) {
      log.info("synchronizeUserGroups: {}", filter);
      // Each matching user gets a freshly built account that replaces the stored one. flatMap runs
      // these puts concurrently, so the accounts are emitted in completion order.
      return find(filter)
            .map(user -> extractRoles(user, allGroups))
            .flatMap(accRepo::putAccount);
   }

   // =========== ACCOUNT ==========

   private Mono<Account> extractAccount(V user) {
      // A missing account or missing credentials are created, and the credentials username is
      // always forced to the user's username.
      Account acc = user.getAccount();
      if (acc == null) {
         acc = new Account();
      }
      if (acc.getCredentials() == null) {
         acc.setCredentials(new Credentials());
      }
      acc.getCredentials().setUsername(user.getUsername());

      setAccountDetails(acc, user);

      // Detaching the account keeps it out of the user record that callers write afterwards.
      user.setAccount(null);

      return Mono.just(acc)
            // roles
            .zipWhen(a -> groupsRepo.getRoles(user.getGroups()).collectList(), (a, roles) -> {
               if (user.getGroups() != null) {
                  a.setRoles(new HashSet<>(roles));
               }
               return a;
            })
            // role contexts
            .zipWhen(a -> groupsRepo.getRoleContexts(user.getGroupContexts()).collectList(), (a, roleContexts) -> {
               if (user.getGroupContexts() != null) {
                  a.setRoleContexts(new HashSet<>(roleContexts));
               }
               return a;
            });
   }

   /**
    * This is the synchronous counterpart of extractAccount and uses the supplied map instead of
    * GroupsRepo. Null groups or contexts become empty sets, so the rebuilt account then has empty
    * roles rather than keeping old ones.
    */
   protected Account extractRoles(V user, Map<String, Group> allGroups) {
      // roles
      Set<String> groups = user.getGroups() == null ? new HashSet<>() : user.getGroups();
      Set<String> roles = asRoles(groups, allGroups);
      // roles context
      Set<GroupContext> groupContexts = user.getGroupContexts() == null ? new HashSet<>() : user.getGroupContexts();
      Set<RoleContext> roleContexts = groupContexts.stream()
            .map(c -> new RoleContext(c.getOrgId(), asRoles(c.getGroups(), allGroups)))
            .collect(Collectors.toSet());
      // account
      Account account = new Account(user.getUsername());
      account.setRoles(roles);
      account.setRoleContexts(roleContexts);
      setAccountDetails(account, user);
      return account;
   }

   protected Set<String> asRoles(Set<String> groups, Map<String, Group> allGroups) {
      // An unknown group name maps to a group with an empty role list, and groups with null roles
      // are skipped. For example, groups {admin, ghost}, where only admin is mapped with roles
      // [R1, R2], give {R1, R2}.
      return groups.stream()
            .map(group -> allGroups.getOrDefault(group, new Group(group, new LinkedList<>())))
            .filter(g -> g.getRoles() != null)
            .flatMap(g -> g.getRoles().stream())
            .collect(Collectors.toSet());
   }

   /**
    * Sets groups and orgIds to account details
    *
    * @param acc  account
    * @param user user
    */
   protected void setAccountDetails(Account acc, V user) {
      // User details are copied first, so the configured keys below overwrite any same-named user
      // detail. For example, a user detail "groups" is replaced by the groups list when
      // includeGroupsAsDetails is true. The details map is created only when an entry is written.
      copyUserDetailsToAccountDetails(acc, user);

      if (includeGroupsAsDetails && user.getGroups() != null) {
         if (acc.getDetails() == null) {
            acc.setDetails(new HashMap<>());
         }
         //noinspection deprecation
         acc.getDetails().put(groupsKey, new LinkedList<>(user.getGroups()));
      }
      if (includeGroupsAsDetails && user.getGroupContexts() != null) {
         if (acc.getDetails() == null) {
            acc.setDetails(new HashMap<>());
         }
         acc.getDetails().put(groupContextsKey, new HashSet<GroupContext>(user.getGroupContexts()));
      }
      if (includeOrganisationIdsAsDetails && user.getOrgIds() != null) {
         if (acc.getDetails() == null) {
            acc.setDetails(new HashMap<>());
         }
         acc.getDetails().put(organisationIdsKey, new LinkedList<>(user.getOrgIds()));
      }
      if (includeOrganisationIdsAsDetails && user.getDefaultOrgId() != null) {
         if (acc.getDetails() == null) {
            acc.setDetails(new HashMap<>());
         }
         acc.getDetails().put(defaultOrgIdKey, user.getDefaultOrgId());
      }
   }

   private void copyUserDetailsToAccountDetails(Account acc, V user) {
      if (user.getDetails() != null) {
         if (acc.getDetails() == null) {
            acc.setDetails(new HashMap<>());
         }
         acc.getDetails().putAll(user.getDetails());
      }
   }

   // ============= INTERNAL =================

   private void hasUsername(V user) {
      Objects.requireNonNull(user, "user");
      Objects.requireNonNull(user.getUsername(), "user.username");
   }

   private Account initStatus(Account account) {
      AccountStatus s = account.getStatus();
      if (s != null) {
         // Null or TRUE becomes true and only an explicit FALSE stays false; the remaining status
         // field is left as given. A missing status becomes a status with all four flags true.
         s.setAccountNonExpired(!Boolean.FALSE.equals(s.getAccountNonExpired()));
         s.setAccountNonLocked(!Boolean.FALSE.equals(s.getAccountNonLocked()));
         s.setCredentialsNonExpired(!Boolean.FALSE.equals(s.getCredentialsNonExpired()));
      } else {
         account.setStatus(new AccountStatus(true, true, true, true));
      }
      return account;
   }

   private void withDefaultOrgId(V user, String defaultOrgId) {
      // A default org is assigned only when one is configured and the user has null or empty org
      // ids.
      if (defaultOrgId != null && (user.getOrgIds() == null || user.getOrgIds().isEmpty())) {
         user.setOrgIds(Collections.singletonList(defaultOrgId));
      }
   }


   // ======= OVERRIDES ==========

   @Override
   public Mono<V> read(F filter) {
      return super.read(filter);
   }

   //noinspection unused
   public GroupsRepo getGroupsRepo() {
      return groupsRepo;
   }

   public void setGroupsRepo(GroupsRepo groupsRepo) {
      this.groupsRepo = groupsRepo;
   }

   //noinspection unused
   public AccountRepo getAccRepo() {
      return accRepo;
   }

   public void setAccRepo(AccountRepo accRepo) {
      this.accRepo = accRepo;
   }

   //noinspection unused
   public MonoWriteDao<String, UserEvent> getEventWriteDao() {
      return eventWriteDao;
   }

   public void setEventWriteDao(MonoWriteDao<String, UserEvent> eventWriteDao) {
      this.eventWriteDao = eventWriteDao;
   }
}
