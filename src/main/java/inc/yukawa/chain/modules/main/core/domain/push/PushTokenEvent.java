/*
 * Wraps a PushToken as a named event payload; the no-argument constructor, usable by Jackson, sets
 * the module through the setter, and the other passes it to the superclass.
 */
package inc.yukawa.chain.modules.main.core.domain.push;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import inc.yukawa.chain.base.core.event.ChainEventBean;

/**
 * Event carrying a PushToken; the module is always "main".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushTokenEvent extends ChainEventBean<PushToken> {

    private static final String module = "main";

    public PushTokenEvent() {
        setModule(module);
    }

    public PushTokenEvent(String name, PushToken payload) {
        super(module, name, payload);
    }
}
