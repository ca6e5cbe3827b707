/* Stand-in for the platform framework (not its source): reads the caller from the reactive security context. */
package inc.yukawa.chain.security.jwt.util;

import inc.yukawa.chain.base.core.domain.change.Change;

import java.util.Date;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Mono;

public class AuthContextHelper {

    public Mono<Authentication> auth() {
        return ReactiveSecurityContextHolder.getContext().map(SecurityContext::getAuthentication);
    }

    public boolean isAdmin(GrantedAuthority authority) {
        return "ROLE_ADMIN".equals(authority.getAuthority());
    }

    /** sets the entity's change (if it has one) to the caller and now */
    public <T> Mono<T> withChanged(T entity) {
        return auth().map(auth -> {
            final BeanWrapperImpl bean = new BeanWrapperImpl(entity);
            if (bean.isWritableProperty("change")) {
                bean.setPropertyValue("change", new Change(auth.getName(), new Date()));
            }
            return entity;
        });
    }
}
