/*
 * Wraps a User as a named event payload; the no-argument constructor, usable by Jackson, sets the
 * module through the setter, while the other passes it to the superclass.
 */
package inc.yukawa.chain.modules.main.core.event.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import inc.yukawa.chain.base.core.event.ChainEventBean;
import inc.yukawa.chain.modules.main.core.domain.user.User;

/**
 * Event carrying a User; the module is always "main".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserEvent extends ChainEventBean<User> {

    private static final String module = "main";

    public UserEvent() {
        setModule(module);
    }

    public UserEvent(String name, User payload) {
        super(module, name, payload);
    }
}
