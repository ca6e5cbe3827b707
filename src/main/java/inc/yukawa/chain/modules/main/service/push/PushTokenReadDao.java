/*
 * Finds push tokens in an Elasticsearch index by when they were last checked. The filter's
 * optional instant range becomes a range query on lastTokenCheck, placed as a filter clause of a
 * bool query. With no range, the bool query has no clauses.
 */
package inc.yukawa.chain.modules.main.service.push;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.range.InstantRange;
import inc.yukawa.chain.base.elastic.dao.ElasticReadDao;
import inc.yukawa.chain.modules.main.core.domain.push.PushToken;
import inc.yukawa.chain.modules.main.core.domain.push.PushTokenFilter;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

public class PushTokenReadDao extends ElasticReadDao<String, PushToken, PushTokenFilter> {

    public PushTokenReadDao(String indexName, RestHighLevelClient restClient, ObjectMapper mapper) {
        super(indexName, restClient, mapper, PushToken.class);
    }

    @Override
    protected QueryBuilder findQueryBuilder(PushTokenFilter filter) {
        final BoolQueryBuilder builder = QueryBuilders.boolQuery();
        final InstantRange range = filter.getLastTokenCheckDateRange();
        if (range != null) {
            // from inclusive, to exclusive
            final RangeQueryBuilder checked = QueryBuilders.rangeQuery("lastTokenCheck");
            // Each bound is added only when present, so a range with just a to bound matches every
            // token checked before it.
            if (range.getFrom() != null) {
                checked.gte(range.getFrom().toString());
            }
            if (range.getTo() != null) {
                // Instants go to the query as their ISO-8601 text from Instant.toString.
                checked.lt(range.getTo().toString());
            }
            builder.filter(checked);
        }
        return builder;
    }
}
