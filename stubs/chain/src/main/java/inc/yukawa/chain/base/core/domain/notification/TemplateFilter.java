/* Stand-in for the platform framework (not its source): template filter. */
package inc.yukawa.chain.base.core.domain.notification;

import inc.yukawa.chain.base.core.domain.filter.EntityFilter;

public class TemplateFilter extends EntityFilter {
    private String id;
    private String name;
    private String shortName;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
