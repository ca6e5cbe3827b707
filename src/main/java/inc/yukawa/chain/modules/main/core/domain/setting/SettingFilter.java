/*
 * Extends EntityFilter with two pattern criteria matching a Setting's module and shortName fields.
 */
package inc.yukawa.chain.modules.main.core.domain.setting;

import inc.yukawa.chain.base.core.domain.filter.EntityFilter;

public class SettingFilter extends EntityFilter {
    /** may hold wildcards (*, ?) */
    private String module;
    /** may hold wildcards (*, ?) */
    private String shortName;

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
}
