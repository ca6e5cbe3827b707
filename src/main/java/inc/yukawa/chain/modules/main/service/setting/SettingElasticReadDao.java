/*
 * Builds the Elasticsearch queries and sort fields used to read Setting documents. Each filter
 * field that is set adds a must clause, so every given condition has to match. A filter with no
 * fields set gives an empty bool query, which matches all documents. mapOrderBy turns API field
 * names into the index fields used for sorting.
 */
package inc.yukawa.chain.modules.main.service.setting;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.elastic.dao.ElasticReadDao;
import inc.yukawa.chain.modules.main.core.domain.setting.Setting;
import inc.yukawa.chain.modules.main.core.domain.setting.SettingFilter;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class SettingElasticReadDao extends ElasticReadDao<String, Setting, SettingFilter> {

    public SettingElasticReadDao(final String indexName, final RestHighLevelClient restClient,
                                 final ObjectMapper mapper) {
        super(indexName, restClient, mapper, Setting.class);
    }

    @Override
    protected QueryBuilder findQueryBuilder(final SettingFilter filter) {
        final BoolQueryBuilder builder = QueryBuilders.boolQuery();
        if (filter.getModule() != null) {
            // The value is lowercased and used as a wildcard pattern, so "Mail*" becomes "mail*"
            // and matches any module that starts with it.
            builder.must(QueryBuilders.wildcardQuery("module", filter.getModule().toLowerCase()));
        }
        if (filter.getShortName() != null) {
            builder.must(QueryBuilders.wildcardQuery("shortName", filter.getShortName().toLowerCase()));
        }
        if (filter.getKeyword() != null) {
            // The keyword is searched across shortName, name and desc through the base class
            // helper.
            builder.must(searchKeywordBuilder(filter.getKeyword(), new String[]{"shortName", "name", "desc"}));
        }
        return builder;
    }


    /**
     * Text fields are sorted by their ".keyword" subfield. Both "changeDate" and "change.date" are
     * accepted, and so are both user spellings. Any other name returns null.
     */
    @Override
    protected String mapOrderBy(final String field) {
        if ("id".equals(field)) {
            return "_id";
        }
        if ("name".equals(field)) {
            return "name.keyword";
        }
        if ("shortName".equals(field)) {
            return "shortName.keyword";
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
}
