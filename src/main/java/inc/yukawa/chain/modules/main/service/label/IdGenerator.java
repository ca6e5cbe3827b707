/*
 * Produces label ids from a ZooKeeper counter through Curator. Each call increments the shared
 * counter at a fixed path and joins the prefix, the separator and the new value. Example: prefix
 * "L", separator "-" and a stored value of 41 give "L-42". Instances that share that path draw
 * from one sequence.
 */
package inc.yukawa.chain.modules.main.service.label;

import inc.yukawa.chain.base.core.domain.label.Label;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicNumber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(IdGenerator.class);

    private final String idPrefix;
    private final String idSeparator;
    private final CuratorFramework curator;
    private final RetryPolicy retryPolicy;

    public IdGenerator(CuratorFramework curator, RetryPolicy retryPolicy, String idPrefix, String idSeparator) {
        this.curator = curator;
        this.retryPolicy = retryPolicy;
        this.idSeparator = idSeparator;
        this.idPrefix = idPrefix;
    }

    public String nextLabelId() {
        // A new DistributedAtomicLong handle is built on each call, while the count itself lives
        // at the node path.
        DistributedAtomicLong counter = new DistributedAtomicLong(curator, "/main/sequence/labelId", retryPolicy);
        return idPrefix + idSeparator + nextId(counter).toString();
    }

    public void assign(Label label) {
        label.setId(nextLabelId());
    }


    /**
     * Returns the value after the increment. An increment that Curator reports as unsuccessful and
     * any exception from Curator both end as IllegalStateException. The exception thrown inside
     * the try is also caught, logged and wrapped again.
     */
    private <T> T nextId(DistributedAtomicNumber<T> sequence) {
        try {
            AtomicValue<T> increment = sequence.increment();
            if (!increment.succeeded()) {
                throw new IllegalStateException("Unable to generate next ID, tried " + increment.getStats().getOptimisticTries() + " times");
            }
            return increment.postValue();
        } catch (Exception e) {
            LOG.error("Failed to generate next ID: ", e);
            throw new IllegalStateException(e);
        }
    }
}
