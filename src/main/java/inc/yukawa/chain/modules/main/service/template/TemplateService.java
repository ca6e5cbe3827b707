/*
 * Exposes Template operations as the "Templates" chain service, with all behaviour coming from
 * RepoAspectBase through the given repository.
 */
package inc.yukawa.chain.modules.main.service.template;

import inc.yukawa.chain.base.core.anno.ChainService;
import inc.yukawa.chain.base.core.domain.notification.Template;
import inc.yukawa.chain.base.core.domain.notification.TemplateFilter;
import inc.yukawa.chain.base.mono.repos.CrudRepository;
import inc.yukawa.chain.base.service.RepoAspectBase;
import inc.yukawa.chain.modules.main.core.aspect.TemplateAspect;

@ChainService("Templates")
public class TemplateService extends RepoAspectBase<String, Template, TemplateFilter> implements TemplateAspect {

    /**
     * Any CrudRepository for Template can be passed in, such as TemplateRepo.
     */
    public TemplateService(final CrudRepository<String, Template, TemplateFilter> repo) {
        super(repo);
    }

}
