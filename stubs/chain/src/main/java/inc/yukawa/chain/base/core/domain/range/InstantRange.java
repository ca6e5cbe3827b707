/* Stand-in for the platform framework (not its source): a range of instants, either end open. */
package inc.yukawa.chain.base.core.domain.range;

import java.time.Instant;

public class InstantRange {
    private Instant from;
    private Instant to;

    public Instant getFrom() {
        return from;
    }

    public void setFrom(Instant from) {
        this.from = from;
    }

    public Instant getTo() {
        return to;
    }

    public void setTo(Instant to) {
        this.to = to;
    }

}
