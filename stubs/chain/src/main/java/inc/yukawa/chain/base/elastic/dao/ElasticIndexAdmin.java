/* Stand-in for the platform framework (not its source): administers one Elasticsearch index. */
package inc.yukawa.chain.base.elastic.dao;

import java.util.Map;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.client.indices.GetMappingsResponse;

import reactor.core.publisher.Mono;

public class ElasticIndexAdmin {

    protected final String indexName;
    protected final RestHighLevelClient restClient;

    public ElasticIndexAdmin(String indexName, RestHighLevelClient restClient) {
        this.indexName = indexName;
        this.restClient = restClient;
    }

    /** the index's mapping, as Elasticsearch answers it */
    public Mono<Map<String, ?>> loadMapping() {
        return Mono.<GetMappingsResponse>create(sink -> restClient.indices().getMappingAsync(
                           new GetMappingsRequest().indices(indexName), RequestOptions.DEFAULT,
                           ElasticReadDao.listener(sink)))
                   .map(r -> r.mappings().get(indexName).sourceAsMap());
    }
}
