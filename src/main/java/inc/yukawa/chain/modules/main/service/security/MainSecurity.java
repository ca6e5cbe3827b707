package inc.yukawa.chain.modules.main.service.security;

import inc.yukawa.chain.base.core.domain.organization.Organized;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;
import inc.yukawa.chain.security.jwt.util.AuthContextHelper;
import inc.yukawa.chain.security.principal.ChainPrincipal;
import inc.yukawa.chain.security.principal.ChainSecurity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;

import reactor.core.publisher.Mono;

/**
 * Security Main class
 */
@Deprecated
public class MainSecurity implements ChainSecurity {
  private static final Logger log = LoggerFactory.getLogger(MainSecurity.class);

  @Deprecated
  private final AuthContextHelper authContext = new AuthContextHelper();

  private final String moduleReg;

  public MainSecurity() {
    // The module name appears only in debug output.
    this("main");
  }

  public MainSecurity(final String moduleReg) {
    this.moduleReg = moduleReg;
  }


  public Object[] checkCall(final String reqName, final Object[] args, ChainPrincipal principal) {
    log.debug("checkCall: {}:{} {} with {}", moduleReg, reqName, args, principal);
    // The first argument is taken as the filter. The filter is changed in place, and the same
    // array is returned.
    final Object para = args != null && args.length > 0 ? args[0] : null;
    // String.matches needs the whole name to match. For these three requests a missing filter is
    // refused. Any other request is limited only when its first argument is a UserFilter.
    if (reqName.matches("findUsers|synchronizeUserGroups|exportUsers")) {
      if (para == null) {
        throw new AccessDeniedException(reqName);
      }
      limitFilter(principal, (UserFilter) para);
    } else if (para instanceof UserFilter) {
      limitFilter(principal, (UserFilter) para);
    }
    return args;
  }

  /**
   * @return true if the authorities are matched by the authorities of the authentication.
   * @deprecated use {@link #hasAnyAuthority(ChainPrincipal, String...)} instead
   */
  @Deprecated
  protected boolean hasAnyAuthority(final Authentication auth, final String... authorities) {
    // The names are joined into one regex alternation, e.g. "ROLE_A|ROLE_B". Regex metacharacters
    // in a name act as pattern syntax.
    return matchAuthority(auth, String.join("|", authorities));
  }

  /**
   * @param regEx The regular expression to match with each authority's name
   * @return true if the authority name matches the regular expression.
   * @deprecated use {@link #matchAuthority(ChainPrincipal, String)} instead
   */
  @Deprecated
  protected boolean matchAuthority(final Authentication auth, final String regEx) {
    // Each authority name must match the whole expression, not just contain it.
    return auth.getAuthorities().stream().anyMatch(e -> e.getAuthority().matches(regEx));
  }

  /**
   * @return true if the principal is in any of the given roles.
   */
  protected boolean hasAnyAuthority(final ChainPrincipal auth, final String... authorities) {
    // Returns on the first role held; an empty list yields false.
    for (String authority : authorities) {
      if (auth.inRole(authority)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Not supported yet; always throws.
   *
   * @throws UnsupportedOperationException always
   */
  protected boolean matchAuthority(final ChainPrincipal auth, final String regEx) {
    throw new UnsupportedOperationException("MainSecurity.matchAuthority: @toDo");
  }

  /**
   * Check/set Filter fields.
   * 
   * filter.orgId is set to or compared with the orgId of the calling user.
   * If the User has no Role with Org. independent read rights, then the username is also checked.
   *
   * @throws AccessDeniedException
   */
  protected UserFilter limitFilter(final ChainPrincipal principal, final UserFilter filter) {
    // The organization is limited first, so even the privileged roles below stay confined to the
    // caller's org. Those roles only lift the username restriction.
    limitOrganized(principal, filter);
    if (!hasAnyAuthority(principal, "ROLE_ADMIN", "ROLE_MAIN_ADMIN", "ROLE_GROUP_READ",
        "ROLE_USER_READ")) {
      // Without a privileged role, a missing username becomes the caller's, and any other username
      // is refused.
      if (filter.getUsername() == null) {
        filter.setUsername(principal.getUserId());
      } else if (!filter.getUsername().equals(principal.getUserId())) {
        throw new AccessDeniedException("username=" + filter.getUsername());
      }
    }
    log.debug("limitFilter: {}", filter);
    return filter;
  }

  /**
   * Limit the organization to the organization of the calling user.
   * 
   * @throws AccessDeniedException
   */
  protected <O extends Organized> O limitOrganized(final ChainPrincipal principal, final O filter) {
    final String callerOrg = principal.getOrgId();
    // A missing orgId becomes the caller's. A different one is refused, and so is any set orgId
    // when the caller has none.
    if (filter.getOrgId() == null) {
      filter.setOrgId(callerOrg);
    } else if (!filter.getOrgId().equals(callerOrg)) {
      throw new AccessDeniedException("orgId=" + filter.getOrgId());
    }
    return filter;
  }

  /**
   * Secure the user object via the current authentication context.
   * 
   * @return secured user
   */
  protected Mono<User> secureUser(final User user) {
    return authContext.auth().flatMap(auth -> {
      if (auth.getAuthorities().stream().anyMatch(authContext::isAdmin)) {
      }
      log.debug("limitUser: {}", user);
      return authContext.withChanged(user);
    });
  }
}
