package inc.yukawa.chain.modules.main.service.role;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.elastic.dao.ElasticReadDao;
import inc.yukawa.chain.security.domain.RoleInfo;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Roles of the role index, which the platform's security module feeds. A RoleInfo filter selects
 * by its name (exact) and description (full text).
 */
public class RoleReadDao extends ElasticReadDao<String, RoleInfo, RoleInfo> {

    public RoleReadDao(String indexName, RestHighLevelClient restClient, ObjectMapper mapper) {
        super(indexName, restClient, mapper, RoleInfo.class);
    }

    @Override
    protected QueryBuilder findQueryBuilder(RoleInfo filter) {
        final BoolQueryBuilder builder = QueryBuilders.boolQuery();
        termsQueryOn(builder, filter::getName, "name.keyword");
        matchQueryOn(builder, filter::getDescription, "description");
        return builder;
    }
}
