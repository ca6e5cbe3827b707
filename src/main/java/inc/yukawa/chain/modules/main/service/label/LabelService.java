/*
 * Exposes label reads and writes as chain requests, delegating to RepoAspectBase over a LabelRepo.
 * The base is given idGenerator::assign, which sets a label's id from the shared counter. Each
 * create, put, update and merge first runs checkDuplicate, so a name already taken by a label with
 * another id ends the call with IllegalArgumentException. The tag methods skip this check and go
 * straight to LabelRepo.
 */
package inc.yukawa.chain.modules.main.service.label;

import inc.yukawa.chain.base.core.anno.ChainRequest;
import inc.yukawa.chain.base.core.anno.ChainService;
import inc.yukawa.chain.base.core.domain.label.Label;
import inc.yukawa.chain.base.core.domain.label.LabelFilter;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.service.RepoAspectBase;
import inc.yukawa.chain.modules.main.core.aspect.LabelAspect;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@ChainService("Labels")
public class LabelService extends RepoAspectBase<String, Label, LabelFilter> implements LabelAspect {


    public LabelService(LabelRepo repo, IdGenerator idGenerator) {
        super(repo, idGenerator::assign);
    }

    @Override
    @ChainRequest("loadLabel")
    public Mono<Label> load(String key) {
        return super.load(key);
    }

    @Override
    @ChainRequest("countLabels")
    public Mono<Long> count(LabelFilter filter) {
        return super.count(filter);
    }

    @Override
    @ChainRequest("findLabels")
    public Flux<Label> find(LabelFilter filter) {
        return super.find(filter);
    }

    @Override
    @ChainRequest("findLabels")
    public Flux<String> findKeys(LabelFilter filter) {
        return super.findKeys(filter);
    }

    @Override
    @ChainRequest("findLabels")
    public Mono<QueryResult<Label>> query(LabelFilter filter) {
        return super.query(filter);
    }

    @Override
    @ChainRequest("editLabel")
    public Mono<Label> create(Label entity) {
        return checkDuplicate(entity).flatMap(checked -> super.create(checked));
    }

    @Override
    @ChainRequest("editLabel")
    public Mono<Label> put(Label entity) {
        return checkDuplicate(entity).flatMap(checked -> super.put(checked));
    }

    @Override
    @ChainRequest("editLabel")
    public Mono<Label> update(Label entity) {
        return checkDuplicate(entity).flatMap(checked -> super.update(checked));
    }

    @Override
    @ChainRequest("editLabel")
    public Mono<Label> merge(Label entity) {
        return checkDuplicate(entity).flatMap(checked -> super.merge(checked));
    }

    @ChainRequest("editLabel")
    public Mono<Label> tagAssigned(String labelId) {
        // The cast holds because the constructor only accepts a LabelRepo.
        return ((LabelRepo) repo).tagAssigned(labelId);
    }

    @ChainRequest("editLabel")
    public Mono<Label> tagRemoved(String labelId) {
        return ((LabelRepo) repo).tagRemoved(labelId);
    }


    @Override
    @ChainRequest("deleteLabel")
    public Mono<Label> delete(Label entity) {
        return super.delete(entity);
    }

    @Override
    @ChainRequest("deleteLabelByKey")
    public Mono<Label> deleteByKey(String key) {
        // The key is set as the entity's id before the entity is passed to delete.
        Label entity = new Label(null, key);
        entity.setId(key);
        return delete(entity);
    }

    @Override
    @ChainRequest("deleteAllLabels")
    public Flux<Label> deleteAll(LabelFilter filter) {
        return super.deleteAll(filter);
    }


    /**
     * Looks up labels by the incoming label's name. A single match with a different id fails:
     * saving id 2 named "A" while id 1 is named "A" gives an error. A match with the same id, or
     * no match, passes the label through. Labels without a name skip the check. singleOrEmpty
     * signals an error if the lookup returns more than one label.
     */
    private Mono<Label> checkDuplicate(Label label) {
        if (label.getName() != null) {
            LabelFilter f = new LabelFilter();
            f.setName(label.getName());
            return find(f)
                    .singleOrEmpty()
                    .filter(l -> !l.getId().equals(label.getId()))
                    .flatMap(l -> Mono.<Label>error(new IllegalArgumentException("label with different id and same name: " + l.getName() + " already exists")))
                    .defaultIfEmpty(label);
        }
        return Mono.just(label);
    }
}
