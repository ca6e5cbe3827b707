/* Stand-in for the platform framework (not its source): a named label (tag). */
package inc.yukawa.chain.base.core.domain.label;

import inc.yukawa.chain.base.core.domain.Keyed;

public class Label implements Keyed<String> {
    private String id;
    private String name;

    public Label() {
    }

    public Label(String name, String id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String key() {
        return id;
    }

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
}
