/* Stand-in for the platform framework (not its source): a host and the stores a DAO uses on it. */
package inc.yukawa.chain.base.core.domain.info;

import java.util.Set;

public class HostStoreInfo {
    private String host;
    private int port;
    private Set<String> storeNames;

    public HostStoreInfo() {
    }

    public HostStoreInfo(String host, int port, Set<String> storeNames) {
        this.host = host;
        this.port = port;
        this.storeNames = storeNames;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Set<String> getStoreNames() {
        return storeNames;
    }

    public void setStoreNames(Set<String> storeNames) {
        this.storeNames = storeNames;
    }
}
