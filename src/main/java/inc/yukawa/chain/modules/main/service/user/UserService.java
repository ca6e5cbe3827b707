/*
 * Manages user records as a reactive service whose writes go through the superclass repository
 * wrapper and then through onWrite, which can publish a UserEvent keyed by username.
 * Request-facing methods wrap their Mono in asEdit, which turns successes and DataAccessException
 * failures into EditResult values. registerUser builds a fresh user from a few request fields and
 * may create a company org alongside it. Password reset reads the stored user, builds an email
 * Notification, then either adds a token link or generates and stores a new password before
 * sending through the Kafka template. Group changes and role synchronisation instead emit named
 * events through the repository cast to UserRepo.
 */
package inc.yukawa.chain.modules.main.service.user;

import com.google.common.collect.Lists;

import inc.yukawa.chain.base.core.anno.ChainRequest;
import inc.yukawa.chain.base.core.anno.ChainService;
import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.domain.info.Info;
import inc.yukawa.chain.base.core.domain.notification.Notification;
import inc.yukawa.chain.base.core.domain.person.Person;
import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.core.domain.result.ResultDetail;
import inc.yukawa.chain.base.core.event.ChainEventBean;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.CrudRepository;
import inc.yukawa.chain.base.service.InterceptedRepoAspect;
import inc.yukawa.chain.kafka.util.MergingBeanUtilsBean;
import inc.yukawa.chain.modules.main.core.aspect.UsersAspect;
import inc.yukawa.chain.modules.main.core.domain.org.Org;
import inc.yukawa.chain.modules.main.core.domain.org.OrgFilter;
import inc.yukawa.chain.modules.main.core.domain.user.CredentialsChange;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;
import inc.yukawa.chain.modules.main.core.event.user.UserEvent;
import inc.yukawa.chain.modules.main.service.excel.ExcelConverter;
import inc.yukawa.chain.modules.main.service.org.OrgRepoBase;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.domain.GroupContext;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.AccessDeniedException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.util.Assert;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

@ChainService("Users")
public class UserService extends InterceptedRepoAspect<String, User, UserFilter>
                         implements UsersAspect {

    private static final Logger LOG = LoggerFactory.getLogger(UserService.class);
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private final ExcelConverter excelConverter;
    private final OrgRepoBase<Org, OrgFilter> orgRepo;
    private final KafkaTemplate<String, Notification> notificationTemplate;
    private final MonoWriteDao<String, UserEvent> userEvtDao;
    private final TokenService tokenService;

    /**
     * When false, or when userEvtDao is null, onWrite hands the user back without publishing
     * anything.
     */
    @Value("${chain.main.user.evt.enabled:true}")
    private boolean evtEnabled;
    /**
     * Checked first in registerUser; when false every registration fails with
     * AccessDeniedException before the request is validated.
     */
    @Value("${chain.main.user.register.enabled}")
    private boolean registerEnabled;
    /**
     * Chooses the registerUser branch: true gives each registrant a new org with a random id and
     * requires a company name, false attaches the user to defaultOrgId.
     */
    @Value("${chain.main.user.register.createCompanyOrg}")
    private boolean registerCreateOrg;
    /**
     * Groups granted to a registrant inside their org; when null or empty the user gets an empty
     * set of group contexts.
     */
    @Value("${chain.main.user.register.groups}")
    private Set<String> registerUserGroups;
    /**
     * Defaults to null through SpEL; if unset while registerCreateOrg is false, registrants get a
     * null default org id and an org list holding a single null.
     */
    @Value("${chain.main.user.default.orgId:#{null}}")
    protected String defaultOrgId;
    @Value("${chain.main.user.default.password.length}")
    private int passwordLength;
    /**
     * Read by generatePassword: "numeric" yields digits only, and any other value yields letters
     * only, passwordLength characters either way.
     */
    @Value("${chain.main.user.default.password.type}")
    private String passwordType;
    /**
     * Consulted only by selfResetPassword; resetPassword ignores it.
     */
    @Value("${chain.main.user.default.password.reset.enabled:true}")
    private boolean selfResetEnabled;
    /**
     * True mails a token link; false generates, stores and mails a new password.
     */
    @Value("${chain.main.user.default.password.reset.viaEmailLink:true}")
    private boolean resetViaEmailLink;
    @Value("${chain.main.user.default.password.reset.email.linkPrefix:https://example.com/user/reset-password?token=}")
    private String emailLinkPrefix;
    /**
     * When true, changePassword always throws before doing anything; selfChangePassword does not
     * look at it.
     */
    @Value("${chain.main.user.default.password.change.selfOnly:false}")
    private boolean changePassForSelfOnly;
    @Value("${chain.main.user.default.password.reset.email.sender}")
    private String resetPassSender;
    @Value("${chain.main.user.default.password.reset.email.templateName:resetPassword}")
    private String resetPassTemplateName;
    /**
     * Language code to subject map, parsed by SpEL from the property; lookups fall back to the
     * "en" entry and then to fixed text.
     */
    @Value("#{${chain.main.user.default.password.reset.email.subjects}}")
    private Map<String, String> resetPassSubjects;

    /**
     * Used by mergeProps to copy the request's person properties onto the stored person in
     * mergePerson.
     */
    protected MergingBeanUtilsBean merger = new MergingBeanUtilsBean(
            MergingBeanUtilsBean.Strategy.PUT);

    public UserService(CrudRepository<String, User, UserFilter> repository,
                       ExcelConverter excelConverter, OrgRepoBase<Org, OrgFilter> orgRepo,
                       KafkaTemplate<String, Notification> notificationTemplate,
                       MonoWriteDao<String, UserEvent> userEvtDao, TokenService tokenService) {
        super(repository);
        this.excelConverter = excelConverter;
        this.orgRepo = orgRepo;
        this.notificationTemplate = notificationTemplate;
        this.userEvtDao = userEvtDao;
        this.tokenService = tokenService;
    }

    @ChainRequest("findUsers")
    public Mono<QueryResult<User>> queryUsers(final UserFilter filter) {
        return query(filter);
    }

    public Mono<User> loadUser(final String key) {
        return load(key);
    }

    @ChainRequest
    public Mono<User> loadUser(final UserFilter filter) {
        // singleOrEmpty signals an error if the filter matches more than one user, and completes
        // empty if it matches none.
        return find(filter).singleOrEmpty();
    }

    @Override
    @ChainRequest
    public Mono<EditResult> editUser(final User user) {
        // editUser and mergeUser both report the operation name "updateUser".
        return asEdit("updateUser", update(user), user.getUsername());
    }

    @Override
    @ChainRequest
    public Mono<EditResult> mergeUser(final User user) {
        return asEdit("updateUser", merge(user), user.getUsername());
    }

    @Override
    @ChainRequest
    public Mono<EditResult> createUser(final User user) {
        return asEdit("createUser", create(user), user.getUsername());
    }

    @Override
    public Mono<User> create(User entity) {
        // The event is published only after the superclass create emits; if it completes empty, no
        // event is sent.
        return super.create(entity).flatMap(u -> onWrite(u, "CREATE"));
    }

    @Override
    public Mono<User> update(User entity) {
        return super.update(entity).flatMap(u -> onWrite(u, "UPDATE"));
    }

    @Override
    public Mono<User> merge(User entity) {
        return super.merge(entity).flatMap(u -> onWrite(u, "MERGE"));
    }

    /**
     * Loads the stored user, merges only the person part and sends a User holding just username,
     * userId and the merged person, so the merge request carries no other fields of the stored
     * user.
     */
    public Mono<User> mergePerson(User entity) {
        final UserFilter f = new UserFilter(entity.getUsername());
        return loadUser(f)
                .switchIfEmpty(
                        Mono.error(new IllegalArgumentException("no such user: " + entity.getUsername())))
                .map(loaded -> {
                    // A stored user without a person starts from an empty Person.
                    final Person mergedPerson = loaded.getPerson() != null ? loaded.getPerson() : new Person();
                    // The request person's properties are copied onto the stored person;
                    // selfPersonMerge guarantees the request person is non-null.
                    mergeProps(entity.getPerson(), mergedPerson);
                    final User u = new User(loaded.getUsername());
                    u.setUserId(loaded.getUserId());
                    u.setPerson(mergedPerson);
                    return u;
                })
                .flatMap(prepared -> super.merge(prepared))
                .flatMap(u -> onWrite(u, "MERGE"));
    }

    @Override
    public Mono<User> put(User entity) {
        return super.put(entity).flatMap(u -> onWrite(u, "PUT"));
    }

    @Override
    public Mono<User> delete(final User entity) {
        // The event carries the entity passed in, not the value the repository emitted.
        return super.delete(entity).flatMap(u -> onWrite(entity, "DELETE"));
    }

    @Override
    public Mono<User> deleteByKey(String username) {
        // The event payload is a User built from the username alone.
        return super.deleteByKey(username).flatMap(u -> onWrite(new User(username), "DELETE"));
    }

    @ChainRequest
    public Mono<EditResult> registerUser(final User user) {
        if (!registerEnabled) {
            return Mono.error(new AccessDeniedException("User registration prohibited"));
        }
        Assert.hasLength(user.getUsername(), "Username is mandatory");
        // OrgIds must be null, not merely empty, because they are filled in below.
        Assert.isNull(user.getOrgIds(), "OrgIds can't be specified, as are generated");
        Assert.notNull(user.getAccount(), "Password is mandatory");
        Assert.notNull(user.getAccount().getCredentials(), "Password is mandatory");
        Assert.notNull(user.getAccount().getCredentials().getPassword(), "Password is mandatory");
        // Only username, account and person are taken from the request; any other fields it
        // carries are dropped.
        final User createdUser = new User();
        createdUser.setUsername(user.getUsername());
        createdUser.setAccount(user.getAccount());
        if (user.getAccount().getCredentials().getUsername() == null) {
            //we use login as Credentials when not specified
            createdUser.getAccount().getCredentials().setUsername(createdUser.getUsername());
        }
        // One Change, authored by the registrant at the current time, serves as both change and
        // created stamp on the user and on the org.
        final Change change = new Change(createdUser.getUsername(), new Date());
        createdUser.setChange(change);
        createdUser.setCreated(change);
        if (user.getPerson() != null) {
            createdUser.setPerson(user.getPerson());
        } else {
            createdUser.setPerson(new Person());
        }
        Org org = null;
        if (registerCreateOrg) {
            Assert.notNull(user.getPerson(), "CompanyName is mandatory");
            Assert.hasLength(user.getPerson().getCompanyName(), "CompanyName is mandatory");
            // Six random letters lowercased, e.g. "kqzmab"; nothing here checks that the id is not
            // already taken.
            final String orgId = generateOrgId();
            createdUser.setDefaultOrgId(orgId);
            createdUser.setOrgIds(Lists.newArrayList(orgId));
            createdUser.setGroupContexts(new HashSet<>());
            if (registerUserGroups != null && !registerUserGroups.isEmpty()) {
                createdUser.getGroupContexts().add(new GroupContext(orgId, registerUserGroups));
            }

            //prepare company org
            org = new Org();
            org.setOrgId(orgId);
            org.setCompanyName(createdUser.getPerson().getCompanyName());
            org.setChange(change);
            org.setCreated(change);
            org.setInfo(new Info(createdUser.getPerson().getCompanyName(),
                                 createdUser.getPerson().getCompanyName(), ""));
            LOG.info("Creating new org: {}", org);
        } else {
            createdUser.setDefaultOrgId(defaultOrgId);
            createdUser.setOrgIds(Lists.newArrayList(defaultOrgId));
            createdUser.setGroupContexts(new HashSet<>());
            if (registerUserGroups != null && !registerUserGroups.isEmpty()) {
                createdUser.getGroupContexts().add(new GroupContext(defaultOrgId, registerUserGroups));
            }
        }
        LOG.info("Registering new user: {}", createdUser.getUsername());
        // Both creations run together; without an org a blank EditResult stands in so zip still
        // emits. An error EditResult from either side becomes an IllegalArgumentException, and
        // only the user's result is returned.
        return Mono.zip(createUser(createdUser),
                        org == null ? Mono.just(new EditResult()) : doOrgCreate(org))
                   .switchIfEmpty(Mono.error(new IllegalStateException(
                           "user creation error - no response")))
                   .flatMap(r -> {
                       if (r.getT1().hasError()) {
                           return Mono.error(
                                   new IllegalArgumentException(r.getT1().findError().toString()));
                       }
                       if (r.getT2().hasError()) {
                           return Mono.error(
                                   new IllegalArgumentException(r.getT2().findError().toString()));
                       }
                       return Mono.just(r.getT1());
                   });
    }

    @Override
    @ChainRequest
    public Mono<EditResult> deleteUser(final String userId) {
        // The argument is used as the repository key and as the username in the DELETE event.
        return asEdit("deleteUser", deleteByKey(userId), userId);
    }

    @ChainRequest
    public Mono<byte[]> exportUsers(final UserFilter filter) {
        // All matching users are collected in memory before conversion; the filter also supplies
        // the exported fields and headers.
        return find(filter).collectList()
                           .map(vs -> excelConverter.toExcel(vs, filter.getFields(),
                                                             filter.getHeaders()));
    }

    @Override
    @ChainRequest
    public Mono<User> addGroups(final String userId, final String orgId, final Set<String> groups) {
        // The event name alone tells the repository whether to append or remove the groups.
        return modifyGroups(userId, orgId, groups, "GROUPS_APPEND");
    }

    @Override
    @ChainRequest
    public Mono<User> removeGroups(final String userId, final String orgId,
                                   final Set<String> groups) {
        return modifyGroups(userId, orgId, groups, "GROUPS_REMOVE");
    }

    @Override
    @ChainRequest
    public Flux<User> synchronizeRoles(final UserFilter userFilter) {
        // Issues one SYNCHRONIZE event per matching user, concurrently through flatMap.
        return find(userFilter).flatMap(this::synchronizeRoles);
    }

    public Mono<User> synchronizeRoles(final User user) {
        // The cast requires the repository to be a UserRepo at runtime; these event writes skip
        // onWrite, so no UserEvent is published.
        return ((UserRepo) repo).putEvent("SYNCHRONIZE", new User(user.getUsername()))
                      .map(ChainEventBean::getPayload);
    }

    /**
     * Builds a partial user holding one GroupContext for the org and returns the payload of the
     * event the repository emits.
     */
    protected Mono<User> modifyGroups(final String username, final String orgId,
                                      final Set<String> groups, String eventName) {
        Objects.requireNonNull(username, "username");
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(groups, "groups");
        final User user = new User(username);
        user.setGroupContexts(new HashSet<>());
        user.getGroupContexts().add(new GroupContext(orgId, groups));
        return ((UserRepo) repo).putEvent(eventName, user)
                               .map(ChainEventBean::getPayload);
    }

    /**
     * Success becomes an EditResult, with a userId info message for users; a DataAccessException
     * becomes an error EditResult instead of a failure; other errors are logged and passed on. An
     * empty response yields an empty result.
     */
    public static <T> Mono<EditResult> asEdit(String op, Mono<T> response, String key) {
        return response
                .map(r -> {
                    // Records the runtime type of the emitted value, not the declared type.
                    final EditResult result = new EditResult(op, r.getClass(), key);
                    if (r instanceof User) {
                        result.addMessage(ResultDetail.info(((User) r).getUserId(), "OK",
                                                            "userId"));
                    }
                    return result;
                })
                .onErrorResume(DataAccessException.class::isInstance, e -> {
                    LOG.info("{} failed for '{}', reason: {}: '{}'", op, key,
                             e.getClass().getSimpleName(), e.getMessage());
                    return Mono.just(
                            new EditResult(op, e.getClass(), key, ResultDetail.error(e)));
                })
                .doOnError(e -> LOG.error(op + " failed: " + e.getMessage(), e));
    }

    private String generateOrgId() {
        return RandomStringUtils.randomAlphabetic(6).toLowerCase();
    }

    @Override
    @ChainRequest
    public Mono<EditResult> changePassword(final Credentials credentials) {
        // These checks throw while the call is being made, before any Mono exists, so asEdit never
        // sees them.
        Objects.requireNonNull(credentials.getUsername(), "Username is mandatory!");
        Objects.requireNonNull(credentials.getPassword(), "Password is mandatory!");
        if (changePassForSelfOnly) {
            throw new IllegalArgumentException("Only self password change is supported");
        }
        final String username = credentials.getUsername();
        final String password = credentials.getPassword();

        final User user = new User(username);
        // A partial user whose account has only credentials; the second Account argument is left
        // null.
        user.setAccount(new Account(new Credentials(username, password), null));
        // syncCredentials calls repo.merge directly, so a password change publishes no UserEvent.
        return asEdit("changePassword", syncCredentials(user), username);
    }

    @ChainRequest
    public Mono<EditResult> selfChangePassword(final CredentialsChange credentials) {
        Objects.requireNonNull(credentials.getUsername(), "Username is mandatory!");
        Objects.requireNonNull(credentials.getPassword(), "Password is mandatory!");
        Objects.requireNonNull(credentials.getOldPassword(), "Old password is mandatory!");
        final String username = credentials.getUsername();
        final String password = credentials.getPassword();
        final String oldPassword = credentials.getOldPassword();

        final User user = new User(username);
        user.setAccount(new Account(new Credentials(username, password), null));
        // In this class the old-password method throws while the Mono is being built, so the
        // caller gets an exception rather than an error EditResult.
        return asEdit("selfChangePassword", syncCredentialsIfOldPassMatches(user, oldPassword),
                      username);
    }

    @ChainRequest
    public Mono<EditResult> editUserProfile(User user) {
        Objects.requireNonNull(user.getUsername(), "Username is mandatory");
        Objects.requireNonNull(user.getPerson(), "User.person is mandatory");
        final User u = new User(user.getUsername());
        u.setPerson(user.getPerson());
        // Goes through this class's merge, so a MERGE event follows a successful write.
        return asEdit("editUserProfile", merge(u), user.key());
    }

    @ChainRequest
    public Mono<EditResult> selfPersonMerge(User user) {
        Objects.requireNonNull(user.getUsername(), "Username is mandatory");
        Objects.requireNonNull(user.getPerson(), "User.person is mandatory");
        final User u = new User(user.getUsername());
        u.setPerson(user.getPerson());
        // Unlike editUserProfile, mergePerson first loads the stored user; a missing user fails
        // with IllegalArgumentException, which asEdit does not turn into a result.
        return asEdit("selfPersonMerge", mergePerson(u), user.key());
    }

    @ChainRequest
    public Mono<EditResult> selfResetPassword(final User user, final String lang) {
        if (!selfResetEnabled) {
            // Thrown immediately, not as a Mono error.
            throw new IllegalStateException("Resetting password is disabled");
        }
        return triggerResetPassword(user, lang);
    }

    @ChainRequest
    public Mono<EditResult> resetPassword(final User user, final String lang) {
        return triggerResetPassword(user, lang);
    }

    private Mono<EditResult> triggerResetPassword(final User user, final String lang) {
        Objects.requireNonNull(user.key(), "Username or userId is mandatory!");
        // The comparison ignores case, so "Admin" or "ADMIN" is refused as well.
        if ("admin".equalsIgnoreCase(user.key())) {
            throw new IllegalArgumentException("Resetting of admin password is not supported");
        }
        // The filter carries both username and userId, either of which may be null.
        final UserFilter userFilter = new UserFilter(user.getUsername());
        userFilter.setUserId(user.getUserId());

        // Users without a person or email become an IllegalStateException; each emitted tuple
        // pairs the stored user with its notification.
        Mono<Tuple2<User, Notification>> userNotification = repo.read(userFilter)
                                                                .filter(found -> found.getPerson() != null &&
                                                                                 found.getPerson()
                                                                                      .getEmail() != null)
                                                                .switchIfEmpty(Mono.error(
                                                                        new IllegalStateException(
                                                                                "The user must have an email!")))
                                                                .map(u -> Tuples.of(u,
                                                                                    resetPassNotificationFor(
                                                                                            u, lang)));
        if (resetViaEmailLink) {
            //notification is augmented with a reset link carrying a reset password token
            userNotification = userNotification.flatMap(t -> {
                // The link is the configured prefix followed by a reset token for the stored
                // user's username.
                final String resetLink = emailLinkPrefix +
                                         tokenService.resetPassToken(t.getT1().getUsername());
                // The template vars map is the HashMap created in resetPassNotificationFor, so it
                // accepts new entries.
                t.getT2().getTemplateVars().put("resetLink", resetLink);
                return Mono.just(t);
            });
        } else {
            //directly generate a password, store it and stuff it into the notification
            userNotification = userNotification.flatMap(t -> {
                // The stored user's account is replaced by fresh credentials, and the clear-text
                // password is also put into the template vars.
                t.getT1().setAccount(new Account(new Credentials(t.getT1().getUsername(),
                                                                  generatePassword()), null));
                t.getT2()
                 .getTemplateVars()
                 .put("password", t.getT1().getAccount().getPassword());
                // thenReturn delays the email until the credentials merge completes; if the merge
                // fails, nothing is sent.
                return syncCredentials(t.getT1()).thenReturn(t);
            });
        }
        // The send future is bridged into a Mono, and its result is replaced by the request user,
        // so the EditResult describes the request.
        final Mono<User> passwordReset = userNotification.flatMap(
                                                 t -> Mono.fromFuture(notificationTemplate.sendDefault(
                                                         t.getT2()).completable()))
                                                 .thenReturn(user);
        // The key is the request username, which is null when the reset was requested by userId
        // only.
        return asEdit("resetPassword", passwordReset, user.getUsername());
    }

    private String generatePassword() {
        switch (passwordType) {
            case "numeric":
                // Arguments are count, start, end, letters, numbers, chars and random: this call
                // yields digits only, the default call letters only.
                return RandomStringUtils.random(passwordLength, 0, 0, false, true, null, SECURE_RANDOM);
            default:
                return RandomStringUtils.random(passwordLength, 0, 0, true, false, null, SECURE_RANDOM);
        }
    }

    /**
     * Not supported in the kafka setup; subclasses may implement it.
     */
    protected Mono<User> syncCredentialsIfOldPassMatches(User u, String oldPassword) {
        throw new UnsupportedOperationException("Not implemented in kafka way");
    }

    protected Mono<User> syncCredentials(User u) {
        // Merges straight into the repository, bypassing this class's merge and its onWrite event.
        return repo.merge(u);
    }

    protected Mono<EditResult> doOrgCreate(final Org org) {
        // The org repository's EditResult is returned as is and checked for errors in
        // registerUser.
        return orgRepo.create(org);
    }

    protected Mono<User> onWrite(final User u, final String evtName) {
        if (evtEnabled && userEvtDao != null) {
            final UserEvent event = new UserEvent(evtName, u);
            LOG.debug("Publishing user evt: {}", event);
            // Keyed by username and subscribed on the bounded elastic scheduler; a failed put
            // fails the whole write even though the repository write has already succeeded.
            return userEvtDao.put(u.getUsername(), event)
                             .subscribeOn(Schedulers.boundedElastic())
                             .thenReturn(u);
        } else {
            LOG.trace("Skipping evt broadcast as feature disabled");
            return Mono.just(u);
        }
    }

    protected <E> E mergeProps(final E source, final E dest) {
        try {
            // Destination comes first in copyProperties; reflective failures are rethrown as
            // IllegalStateException.
            merger.copyProperties(dest, source);
            return dest;
        } catch (IllegalAccessException | InvocationTargetException e) {
            LOG.error("Merging error", e);
            throw new IllegalStateException("Merging error", e);
        }
    }

    private Notification resetPassNotificationFor(final User user, final String lang) {
        final Notification notification = new Notification();
        notification.setChannel("EMAIL");
        notification.setSender(resetPassSender);
        // A single recipient, the person's email, which the read filter in triggerResetPassword
        // guarantees is present.
        notification.setRecipients(Collections.singletonList(user.getPerson().getEmail()));
        // For example, lang "de" with no "de" entry uses the "en" subject, and without that the
        // fixed text.
        notification.setSubject(resetPassSubjects.getOrDefault(lang, resetPassSubjects.getOrDefault(
                "en", "Password reset notification")));
        notification.setTemplateName(resetPassTemplateName);
        notification.setTemplateLang(lang);
        final HashMap<String, Object> templateVars = new HashMap<>();
        // The read filter already ensures a person, but the fallback keeps the "person" variable
        // defined.
        templateVars.put("person", user.getPerson() != null ? user.getPerson() : new Person());
        notification.setTemplateVars(templateVars);
        return notification;
    }

}
