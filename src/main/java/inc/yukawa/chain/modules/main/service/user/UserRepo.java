package inc.yukawa.chain.modules.main.service.user;

import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.kafka.event.EventBasedRepo;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;
import inc.yukawa.chain.modules.main.core.event.user.UserEvent;

/**
 * Reads go through readDao; every write is a UserEvent on the user event topic, which
 * UserEventStream folds into the stored user and its account.
 */
public class UserRepo extends EventBasedRepo<String, User, UserFilter, UserEvent> {

    public UserRepo(MonoReadDao<String, User, UserFilter> readDao, MonoWriteDao<String, UserEvent> eventDao) {
        super(readDao, eventDao, UserEvent::new);
    }
}
