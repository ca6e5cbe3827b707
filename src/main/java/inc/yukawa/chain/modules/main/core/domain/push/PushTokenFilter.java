/*
 * Extends the shared EntityFilter with one criterion, an Instant range for a token's last check
 * time.
 */
package inc.yukawa.chain.modules.main.core.domain.push;

import inc.yukawa.chain.base.core.domain.filter.EntityFilter;
import inc.yukawa.chain.base.core.domain.range.InstantRange;

public class PushTokenFilter extends EntityFilter {
    private InstantRange lastTokenCheckDateRange;

    public InstantRange getLastTokenCheckDateRange() {
        return lastTokenCheckDateRange;
    }

    public void setLastTokenCheckDateRange(InstantRange lastTokenCheckDateRange) {
        this.lastTokenCheckDateRange = lastTokenCheckDateRange;
    }
}
