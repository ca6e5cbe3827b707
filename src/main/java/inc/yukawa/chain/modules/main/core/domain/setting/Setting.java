/*
 * Holds one setting: an id that is its key, the owning module, a short name, a name, a description
 * and a value kept as a string.
 */
package inc.yukawa.chain.modules.main.core.domain.setting;

import inc.yukawa.chain.base.core.domain.Keyed;

import javax.validation.constraints.NotBlank;

public class Setting implements Keyed<String> {
    /**
     * NotBlank rejects a null, empty or whitespace-only id whenever Bean Validation runs, such as
     * through the Validator the settings service is given.
     */
    @NotBlank
    private String id;
    private String module;
    private String shortName;
    private String name;
    private String desc;
    private String value;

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

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
