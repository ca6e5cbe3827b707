/*
 * Repository for Template that reads through a read DAO and writes through a DAO that stores
 * TemplateEvent objects.
 */
package inc.yukawa.chain.modules.main.service.template;

import inc.yukawa.chain.base.core.domain.notification.Template;
import inc.yukawa.chain.base.core.domain.notification.TemplateFilter;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.kafka.event.EventBasedRepo;

public class TemplateRepo extends EventBasedRepo<String, Template, TemplateFilter, TemplateEvent> {

    public TemplateRepo(final MonoReadDao<String, Template, TemplateFilter> readDao, MonoWriteDao<String, TemplateEvent> eventDao) {
        // TemplateEvent::new uses the (name, payload) constructor to build each event.
        super(readDao, eventDao, TemplateEvent::new);
    }


}
