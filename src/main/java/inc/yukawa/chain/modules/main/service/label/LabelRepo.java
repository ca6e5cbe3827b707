/*
 * Label repository that publishes writes as LabelEvents through the event DAO, while reads go to
 * the read DAO. LabelEvent::new builds each event from a name and a payload. The two tag methods
 * publish events whose label carries only the id, and they emit that payload back.
 */
package inc.yukawa.chain.modules.main.service.label;

import inc.yukawa.chain.base.core.domain.label.Label;
import inc.yukawa.chain.base.core.domain.label.LabelFilter;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.kafka.event.EventBasedRepo;

import reactor.core.publisher.Mono;

public class LabelRepo extends EventBasedRepo<String, Label, LabelFilter, LabelEvent> {

    public LabelRepo(MonoReadDao<String, Label, LabelFilter> readDao, MonoWriteDao<String, LabelEvent> eventDao) {
        super(readDao, eventDao, LabelEvent::new);
    }

    public Mono<Label> tagAssigned(String labelId) {
        Label l = new Label();
        l.setId(labelId);
        return putEvent(LabelEvent.TAG_ASSIGNED, l).map(LabelEvent::getPayload);
    }

    public Mono<Label> tagRemoved(String labelId) {
        Label l = new Label();
        l.setId(labelId);
        return putEvent(LabelEvent.TAG_REMOVED, l).map(LabelEvent::getPayload);
    }
}
