/* Stand-in for the platform framework (not its source): a named event carrying an entity. */
package inc.yukawa.chain.base.core.event;

public class ChainEventBean<T> {
    private String module;
    private String name;
    private T payload;

    public ChainEventBean() {
    }

    public ChainEventBean(String module, String name, T payload) {
        this.module = module;
        this.name = name;
        this.payload = payload;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + module + ":" + name + " " + payload + "}";
    }
}
