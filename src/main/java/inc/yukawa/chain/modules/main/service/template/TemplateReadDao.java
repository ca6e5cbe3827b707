/*
 * Builds Elasticsearch queries and sort fields used to read Template documents. findQueryBuilder
 * adds one clause for each supported filter field, and mapOrderBy maps sort names to index fields,
 * passing unknown ones to the base class.
 */
package inc.yukawa.chain.modules.main.service.template;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.notification.Template;
import inc.yukawa.chain.base.core.domain.notification.TemplateFilter;
import inc.yukawa.chain.base.elastic.dao.ElasticReadDao;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class TemplateReadDao extends ElasticReadDao<String, Template, TemplateFilter> {
    /**
     * Fields searched by the free-text keyword filter.
     */
    public static final String[] SEARCH_FIELDS = {"id", "name", "shortName", "description"};


    public TemplateReadDao(final RestHighLevelClient restClient, final ObjectMapper mapper,
                           final String indexName) {
        super(indexName, restClient, mapper, Template.class);
    }

    @Override
    protected BoolQueryBuilder findQueryBuilder(final TemplateFilter filter) {
        final BoolQueryBuilder builder = QueryBuilders.boolQuery();

        // Getters are passed as method references, so the base helpers read each filter value
        // themselves.
        idQueryOn(builder, filter::getId);
        termsQueryOn(builder, filter::getName, "name.keyword");
        termsQueryOn(builder, filter::getShortName, "shortName.keyword");
        matchQueryOn(builder, filter::getDescription, "description");
        keywordQueryOn(builder, filter::getKeyword, SEARCH_FIELDS);

        return builder;
    }

    @Override
    protected String mapOrderBy(final String field) {
        // "key" and "_id" both sort by the document id.
        if ("key".equals(field) || "_id".equals(field)) {
            return "_id";
        } else if (isString(Template.class, field)) {
            // Fields that isString reports as String on Template sort by their keyword subfield,
            // so "name" becomes "name.keyword".
            return field + ".keyword";
        }
        return super.mapOrderBy(field);
    }


}
