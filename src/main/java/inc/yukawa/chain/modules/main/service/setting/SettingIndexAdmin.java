/*
 * Handles administration of the Setting index, such as loading its mapping, through the
 * Elasticsearch client. All behaviour comes from ElasticIndexAdmin, and this class only supplies
 * the index name.
 */
package inc.yukawa.chain.modules.main.service.setting;

import inc.yukawa.chain.base.elastic.dao.ElasticIndexAdmin;

import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Setting Index Admin.
 *
 */
public class SettingIndexAdmin extends ElasticIndexAdmin {

    private static final Logger log = LoggerFactory.getLogger(SettingIndexAdmin.class);

    /**
     * The index name and the REST client are passed straight to the parent.
     */
    public SettingIndexAdmin(final String indexName, @Autowired final RestHighLevelClient restClient) {
        super(indexName, restClient);
    }


}
