/*
 * Reads users from an Elasticsearch index, turning a UserFilter into one bool query for the
 * ElasticReadDao base. Username, user id and org id are matched exactly on keyword subfields.
 * Groups are matched against either the plain groups or the group contexts, and the keyword is
 * searched across SEARCH_FIELDS.
 */
package inc.yukawa.chain.modules.main.service.user;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.elastic.dao.ElasticReadDao;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class UserReadDao extends ElasticReadDao<String, User, UserFilter> {

    /**
     * Fields searched by the keyword filter.
     */
    public static final String[] SEARCH_FIELDS = {
            "username", "userId", "person.firstName", "person.lastName", "person.email", "person.companyName"};

    public UserReadDao(String indexName, RestHighLevelClient restClient, ObjectMapper mapper) {
        super(indexName, restClient, mapper, User.class);
    }

    @Override
    protected QueryBuilder findQueryBuilder(UserFilter filter) {
        final BoolQueryBuilder builder = QueryBuilders.boolQuery();
        termsQueryOn(builder, filter::getUsername, "username.keyword");
        termsQueryOn(builder, filter::getUserId, "userId.keyword");
        // The filter's single orgId is matched against the user's orgIds list, so a user in
        // several orgs is found by any one of them.
        termsQueryOn(builder, filter::getOrgId, "orgIds.keyword");
        if (filter.getGroups() != null) {
            // a group counts in the user's plain groups and in any of its group contexts
            builder.filter(QueryBuilders.boolQuery()
                                        .should(QueryBuilders.termsQuery("groups.keyword", filter.getGroups()))
                                        .should(QueryBuilders.termsQuery("groupContexts.groups.keyword",
                                                                         filter.getGroups())));
        }
        keywordQueryOn(builder, filter::getKeyword, SEARCH_FIELDS);
        return builder;
    }

    @Override
    protected String mapOrderBy(String field) {
        // String properties of User sort on their keyword subfield, e.g. username on
        // username.keyword; other fields use the base mapping.
        return isString(User.class, field) ? field + ".keyword" : super.mapOrderBy(field);
    }
}
