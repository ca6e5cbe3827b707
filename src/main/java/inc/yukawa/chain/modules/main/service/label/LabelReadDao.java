/*
 * Reads labels from an Elasticsearch index through the ElasticReadDao base. This class supplies
 * the base with the query built from a label filter and with the mapping of sort fields.
 */
package inc.yukawa.chain.modules.main.service.label;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.label.Label;
import inc.yukawa.chain.base.core.domain.label.LabelFilter;
import inc.yukawa.chain.base.elastic.dao.ElasticReadDao;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class LabelReadDao extends ElasticReadDao<String, Label, LabelFilter> {

    public LabelReadDao(String indexName, RestHighLevelClient restClient, ObjectMapper mapper) {
        super(indexName, restClient, mapper, Label.class);
    }

    @Override
    protected QueryBuilder findQueryBuilder(LabelFilter filter) {
        final BoolQueryBuilder builder = QueryBuilders.boolQuery();
        // the exact name: LabelService looks for a label of the same name
        termsQueryOn(builder, filter::getName, "name.keyword");
        // The free-text keyword is searched over both the id and the name fields.
        keywordQueryOn(builder, filter::getKeyword, new String[]{"id", "name"});
        return builder;
    }

    @Override
    protected String mapOrderBy(String field) {
        // String properties of Label sort on their keyword subfield, so orderBy name sorts on
        // name.keyword; any other field goes through the base mapping.
        return isString(Label.class, field) ? field + ".keyword" : super.mapOrderBy(field);
    }
}
