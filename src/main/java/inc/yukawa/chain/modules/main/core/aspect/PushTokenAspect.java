/*
 * Declares one reactive operation that adds a push token and emits the resulting token.
 */
package inc.yukawa.chain.modules.main.core.aspect;

import inc.yukawa.chain.modules.main.core.domain.push.PushToken;

import reactor.core.publisher.Mono;

public interface PushTokenAspect {

    Mono<PushToken> addPushToken(PushToken pushToken);
}
