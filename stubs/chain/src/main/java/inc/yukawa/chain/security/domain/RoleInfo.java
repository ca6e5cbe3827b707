/* Stand-in for the platform framework (not its source): a role; as a filter, its set fields select. */
package inc.yukawa.chain.security.domain;

public class RoleInfo {
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
