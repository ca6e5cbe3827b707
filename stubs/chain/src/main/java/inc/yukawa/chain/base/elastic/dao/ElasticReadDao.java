/* Stand-in for the platform framework (not its source): reads JSON documents of one Elasticsearch index. */
package inc.yukawa.chain.base.elastic.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.filter.EntityFilter;
import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;

import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.beans.BeanUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;

public abstract class ElasticReadDao<K, V, F> implements MonoReadDao<K, V, F> {

    /** the most hits one search answers (the index's default max_result_window) */
    private static final int MAX_HITS = 10000;

    protected final String indexName;
    protected final RestHighLevelClient restClient;
    protected final ObjectMapper mapper;
    protected final Class<V> type;

    public ElasticReadDao(String indexName, RestHighLevelClient restClient, ObjectMapper mapper, Class<V> type) {
        this.indexName = indexName;
        this.restClient = restClient;
        this.mapper = mapper;
        this.type = type;
    }

    protected abstract QueryBuilder findQueryBuilder(F filter);

    /** the sort field for the field a filter orders by; null leaves the order to the index */
    protected String mapOrderBy(String field) {
        return field;
    }

    @Override
    public Mono<V> load(K key) {
        return Mono.<GetResponse>create(sink -> restClient.getAsync(new GetRequest(indexName, String.valueOf(key)),
                                                                     RequestOptions.DEFAULT, listener(sink)))
                   .filter(GetResponse::isExists)
                   .map(r -> toValue(r.getSourceAsString()))
                   // no index yet: nothing was written
                   .onErrorResume(e -> e instanceof ElasticsearchStatusException
                                       && ((ElasticsearchStatusException) e).status() == RestStatus.NOT_FOUND,
                                  e -> Mono.empty());
    }

    @Override
    public Flux<V> find(F filter) {
        return hits(filter).map(hit -> toValue(hit.getSourceAsString()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Flux<K> findKeys(F filter) {
        return hits(filter).map(hit -> (K) hit.getId());
    }

    @Override
    public Mono<Long> count(F filter) {
        final CountRequest request = new CountRequest(indexName).query(findQueryBuilder(filter));
        request.indicesOptions(IndicesOptions.lenientExpandOpen());
        return Mono.<CountResponse>create(sink -> restClient.countAsync(request, RequestOptions.DEFAULT, listener(sink)))
                   .map(CountResponse::getCount);
    }

    @Override
    public Mono<QueryResult<V>> query(F filter) {
        return search(filter).map(r -> new QueryResult<>(
                Arrays.stream(r.getHits().getHits()).map(hit -> toValue(hit.getSourceAsString()))
                      .collect(Collectors.toList()),
                r.getHits().getTotalHits().value));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Mono<Map<K, V>> map(F filter) {
        return hits(filter).collectMap(hit -> (K) hit.getId(), hit -> toValue(hit.getSourceAsString()));
    }

    @Override
    public Flux<HostStoreInfo> meta() {
        final Set<String> stores = Collections.singleton(indexName);
        return Flux.fromIterable(restClient.getLowLevelClient().getNodes())
                   .map(node -> new HostStoreInfo(node.getHost().getHostName(), node.getHost().getPort(), stores));
    }

    private Flux<SearchHit> hits(F filter) {
        return search(filter).flatMapIterable(r -> Arrays.asList(r.getHits().getHits()));
    }

    /** the filter's query, with its offset, limit and order where it is an EntityFilter */
    protected Mono<SearchResponse> search(F filter) {
        final SearchSourceBuilder source = new SearchSourceBuilder().query(findQueryBuilder(filter))
                                                                    .trackTotalHits(true).size(MAX_HITS);
        if (filter instanceof EntityFilter) {
            final EntityFilter paging = (EntityFilter) filter;
            if (paging.getOffset() != null) {
                source.from(paging.getOffset());
            }
            if (paging.getLimit() != null) {
                source.size(paging.getLimit());
            }
            final String sortField = paging.getOrderBy() == null ? null : mapOrderBy(paging.getOrderBy());
            if (sortField != null) {
                source.sort(SortBuilders.fieldSort(sortField).unmappedType("keyword").order(
                        "DESC".equalsIgnoreCase(paging.getOrderDir()) ? SortOrder.DESC : SortOrder.ASC));
            }
        }
        final SearchRequest request = new SearchRequest(indexName).source(source)
                                                                  .indicesOptions(IndicesOptions.lenientExpandOpen());
        return Mono.create(sink -> restClient.searchAsync(request, RequestOptions.DEFAULT, listener(sink)));
    }

    protected void idQueryOn(BoolQueryBuilder builder, Supplier<?> value) {
        final Object v = value.get();
        if (v != null) {
            builder.filter(QueryBuilders.idsQuery().addIds(values(v).toArray(new String[0])));
        }
    }

    /** exact values: one value or any of a collection */
    protected void termsQueryOn(BoolQueryBuilder builder, Supplier<?> value, String field) {
        final Object v = value.get();
        if (v != null) {
            builder.filter(QueryBuilders.termsQuery(field, values(v)));
        }
    }

    /** full text */
    protected void matchQueryOn(BoolQueryBuilder builder, Supplier<?> value, String field) {
        final Object v = value.get();
        if (v != null) {
            builder.must(QueryBuilders.matchQuery(field, v));
        }
    }

    protected void keywordQueryOn(BoolQueryBuilder builder, Supplier<String> value, String[] fields) {
        final String v = value.get();
        if (v != null) {
            builder.must(searchKeywordBuilder(v, fields));
        }
    }

    /** any of the (text) fields contains the keyword, whatever its case */
    protected QueryBuilder searchKeywordBuilder(String keyword, String[] fields) {
        final BoolQueryBuilder builder = QueryBuilders.boolQuery();
        for (String field : fields) {
            builder.should(QueryBuilders.wildcardQuery(field + ".keyword", "*" + keyword + "*").caseInsensitive(true));
        }
        return builder;
    }

    protected boolean isString(Class<?> beanType, String field) {
        final PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(beanType, field);
        return pd != null && pd.getPropertyType() == String.class;
    }

    protected V toValue(String json) {
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("unreadable " + type.getSimpleName() + " in " + indexName, e);
        }
    }

    private static Collection<String> values(Object value) {
        return value instanceof Collection
               ? ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.toList())
               : Collections.singletonList(String.valueOf(value));
    }

    static <T> ActionListener<T> listener(MonoSink<T> sink) {
        return ActionListener.wrap(sink::success, sink::error);
    }
}
