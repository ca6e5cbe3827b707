/*
 * Runs a periodic cleanup that deletes push tokens whose last token check is older than a
 * configured number of days. On each cron trigger it calls PushTokenService.cleanOldTokens with
 * that age and logs either the returned report or the error.
 */
package inc.yukawa.chain.modules.main.service.push;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import reactor.core.scheduler.Schedulers;

/**
 * A scheduled service to clean old unused push tokens.
 */
@Component("main.PushTokenCleanupJob")
@Profile({"push-token-aspect", "all-aspects", "default"})
public class PushTokenCleanupJob {

  private static final Logger LOG = LoggerFactory.getLogger(PushTokenCleanupJob.class);

  private final PushTokenService pushTokenService;
  // Age threshold in days, 60 unless configured; with 60, tokens last checked before now minus 60
  // days are removed.
  private final int olderThanDaysToDelete;

  public PushTokenCleanupJob(
      PushTokenService pushTokenService,
      @Value("${chain.main.pushToken.olderThanDaysToDelete:60}") Integer olderThanDaysToDelete) {
    this.pushTokenService = pushTokenService;
    this.olderThanDaysToDelete = olderThanDaysToDelete;
  }

  // The cron defaults to "-", which Spring treats as disabled, so the job only runs once
  // chain.main.pushToken.cleanupCron is set; times are read in the configured zone, Europe/Berlin
  // by default.
  @Scheduled(cron = "${chain.main.pushToken.cleanupCron:-}", zone = "${chain.main.pushToken.cleanupCron.timeZone:Europe/Berlin}")
  public void cleanupTokens() {
    LOG.info("JOB: PushTokenCleanupJob triggered");
    // subscribe() starts the deletion without waiting on it, and a failure is only logged.
    pushTokenService.cleanOldTokens(olderThanDaysToDelete)
        .doOnNext(res -> LOG.info("PushTokenCleanupJob result: {}", res))
        .doOnError(e -> LOG.error("PushTokenCleanupJob failed", e))
        .subscribeOn(Schedulers.immediate())
        .subscribe();

  }

}
