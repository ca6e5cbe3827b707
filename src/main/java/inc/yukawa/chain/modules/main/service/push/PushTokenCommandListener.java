/*
 * Consumes push token commands from a Kafka topic keyed by user id and turns CREATE or PUT
 * commands into PushTokenAspect.addPushToken calls that run under an authentication built for that
 * user. A message is logged and dropped if the command, its name, the key, the payload or the
 * payload username is missing, or if the payload username differs from the key.
 */
package inc.yukawa.chain.modules.main.service.push;

import inc.yukawa.chain.modules.main.core.aspect.PushTokenAspect;
import inc.yukawa.chain.modules.main.core.domain.push.PushToken;
import inc.yukawa.chain.modules.main.core.domain.push.PushTokenEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * This class listen to commands for pushTokens
 */
public class PushTokenCommandListener {

  private static final Logger LOG = LoggerFactory.getLogger(PushTokenCommandListener.class);

  private final PushTokenAspect aspect;

  public PushTokenCommandListener(PushTokenAspect aspect) {
    this.aspect = aspect;
  }

  /**
   * Perform push token aspect operations based on {@link PushTokenEvent} command.
   *
   * @param cmd The command to execute
   * @param userId The user id (message key)
   */
  @KafkaListener(topics = "${chain.main.pushToken.commandTopic}", containerFactory = "main.ListenerContainerFactory", groupId = "chain-main-pushToken-commands", autoStartup = "${chain.main.pushToken.commandTopic.listener.enabled:true}")
  public void listen(@Payload PushTokenEvent cmd, @Header("kafka_receivedMessageKey") String userId) {
    LOG.info("Received command: {} for {}", cmd, userId);
    if (cmd == null || cmd.getName() == null || userId == null || cmd.getPayload() == null
        || cmd.getPayload().getUsername() == null) {
      LOG.warn("Skipping invalid command {} for {}", cmd, userId);
      return;
    }
    // The key must equal the payload username, so a message keyed alice that carries username bob
    // is skipped rather than stored under either user.
    if (!userId.equals(cmd.getPayload().getUsername())) {
      LOG.warn("Skipping command {} with username not matching key {}", cmd, userId);
      return;
    }
    switch (cmd.getName()) {
      case "CREATE":
      case "PUT":
        Mono<PushToken> resultMono = aspect.addPushToken(cmd.getPayload());
        // No request context exists inside a Kafka listener, so a ROLE_USER authentication for the
        // key's user is built here and put into the Reactor subscriber context for the aspect
        // call.
        Authentication authentication = new UsernamePasswordAuthenticationToken(
            userId, "blank", AuthorityUtils.createAuthorityList("ROLE_USER"));
        // Subscribing on Schedulers.single() moves the save off the listener thread, so listen
        // returns before the token is stored; no error handler is attached here.
        resultMono.subscriberContext(ReactiveSecurityContextHolder.withAuthentication(authentication))
            .subscribeOn(Schedulers.single())
            .subscribe();
        break;
      // Any other name is logged and ignored; the match is case-sensitive, so "put" is skipped.
      default:
        LOG.warn("Skipping unsupported event type: {}", cmd.getName());
    }
  }

}
