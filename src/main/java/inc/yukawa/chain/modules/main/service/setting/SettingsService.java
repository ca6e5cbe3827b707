/*
 * Exposes Setting operations as chain requests: find, query, load, edit and delete go to the
 * repository, and the index mapping comes from the index admin. Before a setting is edited, it is
 * checked with the Bean Validation validator. If the check fails, a result holding the violations
 * is returned and the repository is never called. Replies are reactive Flux or Mono values, except
 * findVersion, which returns a fixed string.
 */
package inc.yukawa.chain.modules.main.service.setting;

import inc.yukawa.chain.base.core.anno.ChainRequest;
import inc.yukawa.chain.base.core.anno.ChainService;
import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.mono.repos.MonoRepository;
import inc.yukawa.chain.base.service.ReposServiceBase;
import inc.yukawa.chain.modules.main.core.aspect.SettingsAspect;
import inc.yukawa.chain.modules.main.core.domain.setting.Setting;
import inc.yukawa.chain.modules.main.core.domain.setting.SettingFilter;

import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * The bean is only created when one of these profiles is active.
 */
@Profile({"settings-aspect", "all-aspects", "default"})
@ChainService("Settings")
public class SettingsService extends ReposServiceBase<String, Setting, SettingFilter> implements SettingsAspect {
    private static final Logger log = LoggerFactory.getLogger(SettingsService.class);

    protected final SettingIndexAdmin indexAdmin;
    protected final Validator validator;

    public SettingsService(final MonoRepository<String, Setting, SettingFilter> repository,
                           final SettingIndexAdmin indexAdmin,
                           final Validator validator) {
        super(repository);
        this.indexAdmin = indexAdmin;
        this.validator = validator;
    }

    @ChainRequest
    public Flux<Setting> findSettings(final SettingFilter filter) {
        return repository.find(filter);
    }

    @ChainRequest
    public String findVersion() {
        // Returns a fixed version string and does not read it from the build.
        return "2.0.7";
    }

    // Registered under the request name "findSettings", not under its own method name, and returns
    // a single page-style QueryResult instead of a stream.
    @ChainRequest("findSettings")
    public Mono<QueryResult<Setting>> querySettings(final SettingFilter filter) {
        return repository.query(filter);
    }

    @ChainRequest
    public Mono<Setting> loadSetting(final String key) {
        return repository.load(key);
    }

    @ChainRequest
    public Mono<EditResult> editSetting(final Setting setting) {
        EditResult editResult = new EditResult("editSetting", Setting.class);
        // Bean Validation constraints declared on Setting are checked before anything is stored.
        Set<ConstraintViolation<Setting>> violations = validator.validate(setting);
        if (!violations.isEmpty()) {
            log.debug("Edit setting invalid violations = {}", violations);
            editResult.addViolations(violations);
            // Invalid input comes back as a normal EditResult that lists the violations, not as an
            // error signal.
            return Mono.just(editResult);
        }
        editResult.setKey(setting.getId());
        // The setting's own id is used as the key for the edit.
        return repository.edit(setting.getId(), setting);
    }

    @ChainRequest
    public Mono<EditResult> deleteSetting(String key) {
        log.debug("========================");
        log.debug("deleteSetting: {}", key);
        return repository.removeKey(key);
    }

    @ChainRequest("loadSettingsIndex")
    public Mono<Map<String, ?>> loadMapping() {
        return indexAdmin.loadMapping();
    }

    @Override
    @ChainRequest("loadSettingsMeta")
    public Flux<HostStoreInfo> meta() {
        return super.meta();
    }


}
