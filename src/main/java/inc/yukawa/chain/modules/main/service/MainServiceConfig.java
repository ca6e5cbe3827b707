/*
 * Builds the main module's wiring: Kafka topics, producers, stream processors and a listener
 * factory, Elasticsearch readers, repositories that pair a reader with a Kafka writer, the
 * services on top, and a ZooKeeper client for label ids. Because the class is a proxied
 * @Configuration, a call from one @Bean method to another, such as notificationTopic() or
 * userRepo(), returns the single registered bean instead of building a new one. The private
 * helpers are not proxied, so each of their calls makes a fresh object. All write DAOs share the
 * one Object-typed KafkaTemplate.
 */
package inc.yukawa.chain.modules.main.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.label.Label;
import inc.yukawa.chain.base.core.domain.notification.Notification;
import inc.yukawa.chain.base.core.domain.notification.Template;
import inc.yukawa.chain.base.core.event.ChainEventBean;
import inc.yukawa.chain.kafka.dao.KafkaWriteDao;
import inc.yukawa.chain.kafka.event.BaseEventHandler;
import inc.yukawa.chain.kafka.event.EventBasedRepo;
import inc.yukawa.chain.kafka.event.KafkaEventHandlerStream;
import inc.yukawa.chain.kafka.util.KafkaUtil;
import inc.yukawa.chain.modules.main.core.aspect.PushTokenAspect;
import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.core.domain.org.Org;
import inc.yukawa.chain.modules.main.core.domain.org.OrgFilter;
import inc.yukawa.chain.modules.main.core.domain.push.PushToken;
import inc.yukawa.chain.modules.main.core.domain.push.PushTokenEvent;
import inc.yukawa.chain.modules.main.core.domain.push.PushTokenFilter;
import inc.yukawa.chain.modules.main.service.excel.ExcelConverter;
import inc.yukawa.chain.modules.main.service.group.GroupElasticReadDao;
import inc.yukawa.chain.modules.main.service.label.IdGenerator;
import inc.yukawa.chain.modules.main.service.label.LabelEvent;
import inc.yukawa.chain.modules.main.service.label.LabelReadDao;
import inc.yukawa.chain.modules.main.service.label.LabelRepo;
import inc.yukawa.chain.modules.main.service.label.LabelService;
import inc.yukawa.chain.modules.main.service.org.OrgRepoBase;
import inc.yukawa.chain.modules.main.service.push.PushTokenCommandListener;
import inc.yukawa.chain.modules.main.service.push.PushTokenReadDao;
import inc.yukawa.chain.modules.main.service.role.RoleReadDao;
import inc.yukawa.chain.modules.main.service.setting.SettingElasticReadDao;
import inc.yukawa.chain.modules.main.service.setting.SettingIndexAdmin;
import inc.yukawa.chain.modules.main.service.setting.SettingRepository;
import inc.yukawa.chain.modules.main.service.setting.SettingsService;
import inc.yukawa.chain.modules.main.service.template.TemplateEvent;
import inc.yukawa.chain.modules.main.service.template.TemplateReadDao;
import inc.yukawa.chain.modules.main.service.template.TemplateRepo;
import inc.yukawa.chain.modules.main.service.template.TemplateService;
import inc.yukawa.chain.modules.main.service.user.TokenService;
import inc.yukawa.chain.modules.main.service.user.UserReadDao;
import inc.yukawa.chain.modules.main.service.user.UserRepo;
import inc.yukawa.chain.modules.main.service.user.UserService;
import inc.yukawa.chain.security.domain.Account;

import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import javax.validation.Validator;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.errors.LogAndContinueExceptionHandler;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.config.TopicBuilder;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Creates the classes of the main module and connects them to Kafka, Elasticsearch and ZooKeeper.
 * Topic and index names come from chain.main.topics.* and chain.main.indices.*.
 */
@Configuration
@EnableKafka
@EnableScheduling
public class MainServiceConfig {

    /**
     * Injected through the constructor and used by the helpers below: env for property lookups,
     * mapper for every serde and reader, kafkaProperties for producer, consumer and streams
     * settings, restClient for every Elasticsearch reader.
     */
    private final Environment env;
    private final ObjectMapper mapper;
    private final KafkaProperties kafkaProperties;
    private final RestHighLevelClient restClient;

    public MainServiceConfig(Environment env, ObjectMapper mapper, KafkaProperties kafkaProperties,
                             RestHighLevelClient restClient) {
        this.env = env;
        this.mapper = mapper;
        this.kafkaProperties = kafkaProperties;
        this.restClient = restClient;
    }

    /**
     * For example topic("user-event") reads chain.main.topics.user-event; getRequiredProperty
     * throws IllegalStateException when it is unset, so the bean and the whole startup fail
     * instead of running with a null topic.
     */
    private String topic(String name) {
        return env.getRequiredProperty("chain.main.topics." + name);
    }

    /**
     * Same rule as topic(): index("user") needs chain.main.indices.user or startup fails.
     */
    private String index(String name) {
        return env.getRequiredProperty("chain.main.indices." + name);
    }

    /**
     * One partition and one replica: every record of a topic lands in a single ordered log, and no
     * second broker holds a copy. Spring Kafka's admin creates such topics only when they are
     * absent.
     */
    private NewTopic newTopic(String name) {
        return TopicBuilder.name(topic(name)).partitions(1).replicas(1).build();
    }

    // ========= topics, created at start =========

    @Bean("main.UserEventTopic")
    public NewTopic userEventTopic() {
        return newTopic("user-event");
    }

    @Bean("main.UserDataTopic")
    public NewTopic userDataTopic() {
        return newTopic("user-data");
    }

    @Bean("main.AccountTopic")
    public NewTopic accountTopic() {
        return newTopic("account");
    }

    @Bean("main.UserEvtTopic")
    public NewTopic userEvtTopic() {
        return newTopic("user-evt");
    }

    @Bean("main.LabelEventTopic")
    public NewTopic labelEventTopic() {
        return newTopic("label-event");
    }

    @Bean("main.LabelDataTopic")
    public NewTopic labelDataTopic() {
        return newTopic("label-data");
    }

    @Bean("main.TemplateEventTopic")
    public NewTopic templateEventTopic() {
        return newTopic("template-event");
    }

    @Bean("main.TemplateDataTopic")
    public NewTopic templateDataTopic() {
        return newTopic("template-data");
    }

    @Bean("main.PushTokenEventTopic")
    public NewTopic pushTokenEventTopic() {
        return newTopic("pushtoken-event");
    }

    @Bean("main.PushTokenDataTopic")
    public NewTopic pushTokenDataTopic() {
        return newTopic("pushtoken-data");
    }

    @Bean("main.PushTokenCommandTopic")
    public NewTopic pushTokenCommandTopic() {
        // Named by its own property, chain.main.pushToken.commandTopic, outside the topics.*
        // scheme, and built with no partition or replica count, so the broker's defaults apply
        // when it is created.
        return TopicBuilder.name(env.getRequiredProperty("chain.main.pushToken.commandTopic")).build();
    }

    @Bean("main.GroupDataTopic")
    public NewTopic groupDataTopic() {
        return newTopic("group-data");
    }

    @Bean("main.SettingDataTopic")
    public NewTopic settingDataTopic() {
        return newTopic("setting-data");
    }

    @Bean("main.OrgDataTopic")
    public NewTopic orgDataTopic() {
        return newTopic("org-data");
    }

    /** written by the platform's security module */
    @Bean("main.RoleDataTopic")
    public NewTopic roleDataTopic() {
        return newTopic("role-data");
    }

    @Bean("main.NotificationTopic")
    public NewTopic notificationTopic() {
        return newTopic("notification");
    }

    // ========= Kafka writes: JSON by the application's ObjectMapper =========

    private <V> KafkaTemplate<String, V> kafkaTemplate(Class<V> type) {
        // Each call builds a new producer factory from Spring Boot's spring.kafka.producer
        // settings, with String keys and a value serializer for type V built by KafkaUtil from the
        // shared mapper.
        return new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(kafkaProperties.buildProducerProperties(),
                                                                     new StringSerializer(),
                                                                     KafkaUtil.getSerDes(type, false, mapper).serializer()));
    }

    @Bean("main.KafkaTemplate")
    public KafkaTemplate<String, Object> mainKafkaTemplate() {
        // Typed to Object so one template can send every entity kind; writeDao() reuses this bean
        // through the configuration proxy for all topics.
        return kafkaTemplate(Object.class);
    }

    @Bean("main.NotificationTemplate")
    public KafkaTemplate<String, Notification> notificationTemplate() {
        // Built apart from the shared template so that its serializer is typed to Notification.
        final KafkaTemplate<String, Notification> template = kafkaTemplate(Notification.class);
        // Lets callers use sendDefault without naming a topic; notificationTopic() returns the
        // registered bean, so the name matches the created topic.
        template.setDefaultTopic(notificationTopic().name());
        return template;
    }

    private <V> KafkaWriteDao<String, V> writeDao(NewTopic topic) {
        // A new KafkaWriteDao per call, each bound to one topic name but sending through the same
        // shared template; V is only a compile-time type here.
        return new KafkaWriteDao<>(mainKafkaTemplate(), topic.name());
    }

    @Bean("main.AccountWriteDao")
    public KafkaWriteDao<String, Account> accountWriteDao() {
        // Account records go to the account topic rather than to an event topic.
        return writeDao(accountTopic());
    }

    @Bean("main.GroupWriteDao")
    public KafkaWriteDao<String, Group> groupWriteDao() {
        // Groups are written straight to the group-data topic, while reads come from the group
        // index.
        return writeDao(groupDataTopic());
    }

    // ========= Kafka Streams: events folded into the stored entities =========

    private Properties streamProps(String applicationId) {
        final Properties props = new Properties();
        // Kafka Streams uses the application id as its consumer group and internal-topic prefix,
        // so each stream here passes a distinct one.
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, applicationId);
        // Joins the configured list, e.g. [k1:9092, k2:9092] becomes "k1:9092,k2:9092", the form
        // StreamsConfig expects.
        props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, String.join(",", kafkaProperties.getBootstrapServers()));
        // Commits progress every 100 ms, so a restart reprocesses less input than under the much
        // longer default interval.
        props.put(StreamsConfig.COMMIT_INTERVAL_MS_CONFIG, 100);
        // A zero record cache forwards every update downstream at once instead of merging updates
        // to the same key first.
        props.put(StreamsConfig.CACHE_MAX_BYTES_BUFFERING_CONFIG, 0);
        // A record that cannot be deserialized is logged and skipped rather than stopping the
        // stream thread.
        props.put(StreamsConfig.DEFAULT_DESERIALIZATION_EXCEPTION_HANDLER_CLASS_CONFIG,
                  LogAndContinueExceptionHandler.class);
        return props;
    }

    @Bean("main.UserStreamsProps")
    public Properties userStreamsProps() {
        // Only the settings are published here, under application id main-user-stream, as a
        // Properties bean rather than a built stream.
        return streamProps("main-user-stream");
    }

    private <V, E extends ChainEventBean<V>> KafkaEventHandlerStream<String, V, E> eventStream(
            String applicationId, NewTopic dataTopic, NewTopic eventTopic, Class<V> type, Class<E> eventType) {
        // Builds a fresh Properties per stream; both topics use String keys, the data topic's
        // values use V's serde and the event topic's values E's serde, with a new BaseEventHandler
        // for each stream.
        return new KafkaEventHandlerStream<>(streamProps(applicationId), dataTopic, eventTopic, Serdes.String(),
                                             KafkaUtil.getSerDes(type, false, mapper),
                                             KafkaUtil.getSerDes(eventType, false, mapper), new BaseEventHandler<>());
    }

    @Bean("main.LabelStream")
    public KafkaEventHandlerStream<String, Label, LabelEvent> labelStream() {
        // Arguments follow eventStream's order: application id, data topic, event topic, entity
        // class, event class.
        return eventStream("main-label-stream", labelDataTopic(), labelEventTopic(), Label.class, LabelEvent.class);
    }

    @Bean("main.TemplateStream")
    public KafkaEventHandlerStream<String, Template, TemplateEvent> templateStream() {
        return eventStream("main-template-stream", templateDataTopic(), templateEventTopic(), Template.class,
                           TemplateEvent.class);
    }

    @Bean("main.PushTokenStream")
    public KafkaEventHandlerStream<String, PushToken, PushTokenEvent> pushTokenStream() {
        return eventStream("main-pushtoken-stream", pushTokenDataTopic(), pushTokenEventTopic(), PushToken.class,
                           PushTokenEvent.class);
    }

    // ========= push token commands =========

    @Bean("main.ListenerContainerFactory")
    public ConcurrentKafkaListenerContainerFactory<String, PushTokenEvent> listenerContainerFactory() {
        // Consumer settings such as the group id come from Spring Boot's spring.kafka.consumer
        // properties.
        final Map<String, Object> props = kafkaProperties.buildConsumerProperties();
        final ConcurrentKafkaListenerContainerFactory<String, PushTokenEvent> factory =
                new ConcurrentKafkaListenerContainerFactory<>();
        // a command that is no PushTokenEvent is logged and skipped
        factory.setConsumerFactory(new DefaultKafkaConsumerFactory<>(props, new StringDeserializer(),
                new ErrorHandlingDeserializer<>(KafkaUtil.getSerDes(PushTokenEvent.class, false, mapper).deserializer())));
        return factory;
    }

    @Bean("main.PushTokenCommandListener")
    public PushTokenCommandListener pushTokenCommandListener(PushTokenAspect aspect) {
        // Receives whichever bean in the context implements PushTokenAspect; none is declared in
        // this class.
        return new PushTokenCommandListener(aspect);
    }

    // ========= Elasticsearch reads =========

    @Bean({"main.GroupReadDao", "main.GroupLoadDao"})
    public GroupElasticReadDao groupReadDao() {
        // Registered under two names, main.GroupReadDao and main.GroupLoadDao, so injecting by
        // either name yields this one instance.
        return new GroupElasticReadDao(index("group"), restClient, mapper);
    }

    @Bean("main.SettingReadDao")
    public SettingElasticReadDao settingReadDao() {
        return new SettingElasticReadDao(index("setting"), restClient, mapper);
    }

    @Bean("main.RoleReadDao")
    public RoleReadDao roleReadDao() {
        return new RoleReadDao(index("role"), restClient, mapper);
    }

    @Bean("main.SettingIndexAdmin")
    public SettingIndexAdmin settingIndexAdmin() {
        // Uses the same setting index as settingReadDao, so both act on one index.
        return new SettingIndexAdmin(index("setting"), restClient);
    }

    // ========= repositories =========

    @Bean("main.UserRepo")
    public UserRepo userRepo() {
        // The reader is created inline and is not a bean; reads come from the user index while
        // writes go to the user-event topic, not user-data.
        return new UserRepo(new UserReadDao(index("user"), restClient, mapper), writeDao(userEventTopic()));
    }

    @Bean("main.LabelRepo")
    public LabelRepo labelRepo() {
        // Label writes go to label-event, the same topic that labelStream is given as its event
        // topic.
        return new LabelRepo(new LabelReadDao(index("label"), restClient, mapper), writeDao(labelEventTopic()));
    }

    @Bean("main.TemplateRepo")
    public TemplateRepo templateRepo() {
        // TemplateReadDao takes its arguments in a different order from the other readers: client,
        // mapper, then index.
        return new TemplateRepo(new TemplateReadDao(restClient, mapper, index("template")),
                                writeDao(templateEventTopic()));
    }

    @Bean("main.SettingRepository")
    public SettingRepository settingRepository() {
        // Reuses the settingReadDao bean and writes straight to setting-data; settings have no
        // event topic here.
        return new SettingRepository(settingReadDao(), writeDao(settingDataTopic()));
    }

    @Bean("main.PushTokenRepo")
    public EventBasedRepo<String, PushToken, PushTokenFilter, PushTokenEvent> pushTokenRepo() {
        // PushTokenEvent::new gives the repo a way to build events itself; writes go to
        // pushtoken-event and the reader queries the pushtoken index.
        return new EventBasedRepo<>(new PushTokenReadDao(index("pushtoken"), restClient, mapper),
                                    writeDao(pushTokenEventTopic()), PushTokenEvent::new);
    }

    @Bean("main.OrgRepo")
    public OrgRepoBase<Org, OrgFilter> orgRepo() {
        // Gets only a writer to org-data and no reader.
        return new OrgRepoBase<>(writeDao(orgDataTopic()));
    }

    // ========= services =========

    @Bean("main.UsersAspect")
    public UserService userService(ExcelConverter excelConverter, TokenService tokenService) {
        // Wires the user repo (writing user-event), the org repo, the Notification template and a
        // second writer to user-evt, a different topic; userRepo(), orgRepo() and
        // notificationTemplate() return their registered beans.
        return new UserService(userRepo(), excelConverter, orgRepo(), notificationTemplate(),
                               writeDao(userEvtTopic()), tokenService);
    }

    @Bean("main.LabelAspect")
    public LabelService labelService(IdGenerator idGenerator) {
        // Label ids come from the ZooKeeper-backed IdGenerator declared below.
        return new LabelService(labelRepo(), idGenerator);
    }

    @Bean("main.TemplateAspect")
    public TemplateService templateService() {
        return new TemplateService(templateRepo());
    }

    @Bean("main.SettingsAspect")
    public SettingsService settingsService(Validator validator) {
        // The validator lets the service check constraints such as the NotBlank id on Setting.
        return new SettingsService(settingRepository(), settingIndexAdmin(), validator);
    }

    @Bean("main.ExcelConverter")
    public ExcelConverter excelConverter() {
        return new ExcelConverter();
    }

    @Bean("main.TokenService")
    public TokenService tokenService(@Value("${chain.main.user.token.secret}") String secret,
                                     @Value("${chain.main.user.token.validity}") Duration validity) {
        // Both values come from chain.main.user.token.*; a missing secret or validity stops
        // startup, since @Value placeholders without defaults must resolve.
        return new TokenService(secret, validity);
    }

    @Bean("main.PasswordEncoder")
    public PasswordEncoder passwordEncoder() {
        // Encodes with the default id, bcrypt, written as a {bcrypt} prefix on the hash, and
        // matches any hash whose prefix names a known encoder; matching a hash with no known
        // prefix throws IllegalArgumentException.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    // ========= label ids from ZooKeeper =========

    @Bean("main.RetryPolicy")
    public RetryPolicy retryPolicy() {
        // Before retry n it waits 100 ms times a random factor from 1 to 2^(n+1)-1, for at most 5
        // retries: the first waits 100 ms, the fifth up to 3100 ms.
        return new ExponentialBackoffRetry(100, 5);
    }

    @Bean(name = "main.Curator", destroyMethod = "close")
    public CuratorFramework curator(@Value("${chain.main.zookeeper.connect}") String connect) {
        // connect is a host:port list such as "zk1:2181,zk2:2181"; retryPolicy() yields the
        // registered bean, shared with idGenerator.
        final CuratorFramework curator = CuratorFrameworkFactory.newClient(connect, retryPolicy());
        // Curator must be started before any operation; the bean's close destroy method stops it
        // at shutdown.
        curator.start();
        return curator;
    }

    @Bean("main.IdGenerator")
    public IdGenerator idGenerator(CuratorFramework curator,
                                   @Value("${chain.main.label.id.prefix}") String prefix,
                                   @Value("${chain.main.label.id.separator}") String separator) {
        // Takes the started curator and the same retry policy, plus the id prefix and separator
        // from chain.main.label.id.*.
        return new IdGenerator(curator, retryPolicy(), prefix, separator);
    }
}
