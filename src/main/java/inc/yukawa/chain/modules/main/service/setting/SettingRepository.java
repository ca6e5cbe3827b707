/*
 * Combines the Setting DAOs into one repository through CompositeRepos. It has two constructors,
 * one with an optional load DAO and one without. Read DAOs are chosen by their "main.Setting..."
 * qualifiers.
 */
package inc.yukawa.chain.modules.main.service.setting;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.CompositeRepos;
import inc.yukawa.chain.modules.main.core.domain.setting.Setting;
import inc.yukawa.chain.modules.main.core.domain.setting.SettingFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import reactor.core.publisher.Flux;

public class SettingRepository extends CompositeRepos<String, Setting, SettingFilter> {

    /**
     * Used when there is no "main.SettingLoadDao" bean. Because both constructors are
     * non-required, Spring picks the one with the most parameters it can satisfy.
     */
    @Autowired(required = false)
    public SettingRepository(@Qualifier("main.SettingReadDao") final MonoReadDao<String, Setting, SettingFilter> readDao,
                             final MonoWriteDao<String, Setting> writeDao) {
        super(readDao, writeDao);
    }

    /**
     * Chosen when a "main.SettingLoadDao" bean exists, and adds a separate DAO for loading by key.
     */
    @Autowired(required = false)
    public SettingRepository(@Qualifier("main.SettingLoadDao") final MonoLoadDao<String, Setting> loadDao,
                             @Qualifier("main.SettingReadDao") final MonoReadDao<String, Setting, SettingFilter> readDao,
                             final MonoWriteDao<String, Setting> writeDao) {
        super(loadDao, readDao, writeDao);
    }

    /**
     * Only delegates to the parent.
     */
    @Override
    public Flux<HostStoreInfo> meta() {
        return super.meta();
    }

}
