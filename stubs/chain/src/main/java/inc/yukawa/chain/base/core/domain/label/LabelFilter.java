/* Stand-in for the platform framework (not its source): label filter. */
package inc.yukawa.chain.base.core.domain.label;

import inc.yukawa.chain.base.core.domain.filter.EntityFilter;

public class LabelFilter extends EntityFilter {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
