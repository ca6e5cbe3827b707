/* Stand-in for the platform framework (not its source): folds an entity's events into its stored state. */
package inc.yukawa.chain.kafka.event;

import inc.yukawa.chain.base.core.event.ChainEventBean;
import inc.yukawa.chain.kafka.util.MergingBeanUtilsBean;

import java.lang.reflect.InvocationTargetException;

import org.apache.kafka.streams.kstream.Aggregator;

/**
 * The state is the last event applied, carrying the stored entity. CREATE, PUT and UPDATE replace
 * the entity (through putMerge), MERGE sets its non-null properties, DELETE removes it; other names
 * go to onCustomEvent, which keeps the state as it is. An event for a key with no state starts it.
 */
public class BaseEventHandler<V, E extends ChainEventBean<V>> implements Aggregator<Object, E, E> {

    private final MergingBeanUtilsBean merger = new MergingBeanUtilsBean(MergingBeanUtilsBean.Strategy.PUT);

    @Override
    public E apply(Object key, E evt, E orig) {
        final V stored = orig == null ? null : orig.getPayload();
        switch (evt.getName()) {
            case "CREATE":
            case "PUT":
            case "UPDATE":
                if (stored != null) {
                    evt.setPayload(putMerge(stored, evt.getPayload()));
                }
                return evt;
            case "MERGE":
                if (stored != null) {
                    evt.setPayload(merge(stored, evt.getPayload()));
                }
                return evt;
            case "DELETE":
                return null;
            default:
                return orig == null ? null : onCustomEvent(orig, evt);
        }
    }

    /** the entity that replaces the stored one */
    protected V putMerge(V origPayload, V evtPayload) {
        return evtPayload;
    }

    protected E onCustomEvent(E orig, E evt) {
        return orig;
    }

    private V merge(V stored, V changes) {
        try {
            merger.copyProperties(stored, changes);
            return stored;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Merging error", e);
        }
    }
}
