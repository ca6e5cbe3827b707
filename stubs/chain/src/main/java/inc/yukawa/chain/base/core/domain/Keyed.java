/* Stand-in for the platform framework (not its source): an entity that knows its own key. */
package inc.yukawa.chain.base.core.domain;

public interface Keyed<K> {
    K key();
}
