/* Stand-in for the platform framework (not its source): base of request services. */
package inc.yukawa.chain.base.service;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.ResultDetail;

import org.springframework.dao.DataAccessException;

import reactor.core.publisher.Mono;

public abstract class AspectServiceBase {

    /**
     * Answers the write as an EditResult; a refused write (DataAccessException) is answered as an
     * EditResult holding the error, other errors stay errors.
     */
    protected <T> Mono<EditResult> asEdit(String op, Mono<T> response, String key) {
        return response
                .map(r -> new EditResult(op, r.getClass(), key))
                .onErrorResume(DataAccessException.class,
                               e -> Mono.just(new EditResult(op, e.getClass(), key, ResultDetail.error(e))));
    }
}
