/*
 * Builds the Elasticsearch queries and sort fields used to read groups. findQueryBuilder turns a
 * GroupFilter into a bool query. It first decides which organisations' groups are visible, then
 * narrows by name, parent, type and a free-text keyword. mapOrderBy translates API sort names into
 * index fields, and map collects the matching groups keyed by name.
 */
package inc.yukawa.chain.modules.main.service.group;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.elastic.dao.ElasticReadDao;
import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.core.domain.group.GroupFilter;

import java.util.Map;
import java.util.function.Function;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

import reactor.core.publisher.Mono;

public class GroupElasticReadDao extends ElasticReadDao<String, Group, GroupFilter> {

    /**
     * Fields searched by the filter's free-text keyword.
     */
    public static final String[] SEARCH_FIELDS = {
            "name",
            "type",
            "roles",
            "info.name",
            "info.shortName",
            "info.desc",
    };

    public GroupElasticReadDao(String indexName, RestHighLevelClient restClient, ObjectMapper mapper) {
        super(indexName, restClient, mapper, Group.class);
    }

    @Override
    protected QueryBuilder findQueryBuilder(GroupFilter filter) {
        // With showGlobals unset, a group matches if it belongs to the filter's orgId or has no
        // orgId at all, and minimumShouldMatch(1) makes one of these required. Example: orgId "o1"
        // returns o1's groups plus the global ones, and with no orgId only global groups remain.
        BoolQueryBuilder builder = QueryBuilders.boolQuery();
        if (filter.getShowGlobals() == null) {
            if (filter.getOrgId() != null) {
                builder.should(QueryBuilders.termQuery("orgId", filter.getOrgId()));
            }
            builder.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery("orgId")));
            builder.minimumShouldMatch(1);
        } else if (filter.getShowGlobals() == Boolean.TRUE) {
            builder.mustNot(QueryBuilders.existsQuery("orgId"));
        } else {
            termsQueryOn(builder, filter::getOrgId, "orgId");
        }
        matchQueryOn(builder, filter::getGroupName, "name");
        // The exact-value filters use keyword subfields, while the name is matched as analysed
        // text.
        termsQueryOn(builder, filter::getParentId, "parentId.keyword");
        termsQueryOn(builder, filter::getType, "type.keyword");
        keywordQueryOn(builder, filter::getKeyword, SEARCH_FIELDS);
        return builder;
    }

    @Override
    protected String mapOrderBy(String field) {
        if ("id".equals(field)) {
            return "_id";
        }
        if ("name".equals(field)) {
            return "name.keyword";
        }
        if ("info.name".equals(field)) {
            return "info.name.keyword";
        }
        if ("info.shortName".equals(field)) {
            return "info.shortName.keyword";
        }
        if ("module".equals(field)) {
            return "module.keyword";
        }
        if ("changeDate".equals(field) || "change.date".equals(field)) {
            return "change.date";
        }
        if ("changeUser".equals(field) || "change.user".equals(field)) {
            return "change.user.keyword";
        }
        return null;
    }

    @Override
    public Mono<Map<String, Group>> map(GroupFilter filter) {
        // Groups sharing a name collapse to one map entry, and the one emitted last wins.
        return this.find(filter).collectMap(Group::getName, Function.identity());
    }
}
