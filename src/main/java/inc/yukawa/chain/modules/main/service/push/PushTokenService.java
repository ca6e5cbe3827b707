package inc.yukawa.chain.modules.main.service.push;

import inc.yukawa.chain.base.core.anno.ChainRequest;
import inc.yukawa.chain.base.core.anno.ChainService;
import inc.yukawa.chain.base.core.domain.range.InstantRange;
import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.ResultDetail;
import inc.yukawa.chain.base.mono.repos.CrudRepository;
import inc.yukawa.chain.base.service.InterceptedRepoAspect;
import inc.yukawa.chain.modules.main.core.aspect.PushTokenAspect;
import inc.yukawa.chain.modules.main.core.domain.push.PushToken;
import inc.yukawa.chain.modules.main.core.domain.push.PushTokenFilter;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.validation.annotation.Validated;

import reactor.core.publisher.Mono;

/**
 * This service works on {@link PushToken} entities.
 */
@Service("main.PushAspect")
@Profile({"push-token-aspect", "all-aspects", "default"})
@Validated
@ChainService("PushToken")
public class PushTokenService extends InterceptedRepoAspect<String, PushToken, PushTokenFilter> implements PushTokenAspect {
  private static final Logger LOG = LoggerFactory.getLogger(PushTokenService.class);
  
  public PushTokenService(CrudRepository<String, PushToken, PushTokenFilter> repo) {
    super(repo);
  }

  /**
   * Add a new pushToken and refresh its last token check time.
   *
   * @param pushToken The pushToken to add
   * @return The added token
   */
  @Override
  @ChainRequest
  public Mono<PushToken> addPushToken(PushToken pushToken) {
    // These asserts throw IllegalArgumentException at call time, before any Mono is returned, not
    // as an error signal.
    Assert.notNull(pushToken, "pushToken");
    Assert.hasText(pushToken.getToken(), "token");
    Assert.notNull(pushToken.getOperatingSystem(), "operatingSystem");
    // The passed object is changed in place. Cleanup deletes by this timestamp, so adding the same
    // token again resets its age.
    pushToken.setLastTokenCheck(Instant.now());
    return put(pushToken);
  }

  /**
   * Clean old tokens
   *
   * @param olderThanDaysToDelete The days determining the threshold for outdated tokens (number of
   *          days before a token is considered as old)
   * @return An {@link EditResult} object reporting the cleanup results
   */
  public Mono<EditResult> cleanOldTokens(Integer olderThanDaysToDelete) {
    EditResult result = new EditResult("cleanOldTokens", PushToken.class);
    PushTokenFilter filter = new PushTokenFilter();
    InstantRange range = new InstantRange();
    // Only an upper bound is set. With 60 days, tokens last checked more than 60 days before now
    // match. Zero or a negative value moves the bound to now or later, so nearly every token
    // matches. A null argument fails on unboxing.
    range.setTo(Instant.now().minus(olderThanDaysToDelete, ChronoUnit.DAYS));
    filter.setLastTokenCheckDateRange(range);
    LOG.info("About to clean old tokens with {}", filter);
    // collectList always emits a list, empty when nothing was deleted, so the message is added
    // even for zero deletions. A failed delete propagates as an error.
    return this.deleteAll(filter).collectList().flatMap(pt -> {
      String text = "Number of deleted PushToken entries: " + pt.size();
      LOG.info(text);
      result.addMessage(ResultDetail.ok(text));
      return Mono.just(result);
    })
        .thenReturn(result);
  }

}
