/* Stand-in for the platform framework (not its source): a DAO that reads and writes. */
package inc.yukawa.chain.base.mono.dao;

public interface MonoDao<K, V, F> extends MonoReadDao<K, V, F>, MonoWriteDao<K, V> {
}
