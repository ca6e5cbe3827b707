/*
 * Sets up the user event stream over the user data and event topics with string keys and
 * mapper-based serdes. It also adds a branch that turns each processed user event into an account
 * record on the account topic. That branch casts the injected aggregator to UserEventHandler to
 * call toAccountEvent, so it relies on the aggregator being that handler.
 */
package inc.yukawa.chain.modules.main.service.user.stream;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.kafka.event.KafkaEventHandlerStream;
import inc.yukawa.chain.kafka.util.KafkaUtil;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.event.user.UserEvent;
import inc.yukawa.chain.security.domain.Account;

import java.util.Properties;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.kstream.Aggregator;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Produced;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UserEventStream extends KafkaEventHandlerStream<String, User, UserEvent> {
    
    private static final Logger LOG = LoggerFactory.getLogger( UserEventStream.class );
    
    protected final NewTopic accountTopic;
    
    /**
     * Serializes the account values written to the account topic; keys use the string serde.
     */
    protected final Serde<Account> accountSerde;
    
    public UserEventStream( @Qualifier( "main.UserStreamsProps" ) Properties streamProps,
                            @Qualifier( "main.UserDataTopic" ) NewTopic dataTopic,
                            @Qualifier( "main.UserEventTopic" ) NewTopic eventTopic,
                            @Qualifier( "main.AccountTopic" ) NewTopic accountTopic,
                            ObjectMapper mapper,
                            Aggregator<Object, UserEvent, UserEvent> eventHandler ) {
        super( streamProps,
               dataTopic, eventTopic,
               Serdes.String(),
               KafkaUtil.getSerDes( User.class, false, mapper ),
               KafkaUtil.getSerDes( UserEvent.class, false, mapper ),
               eventHandler );
        this.accountTopic = accountTopic;
        this.accountSerde = KafkaUtil.getSerDes( Account.class, false, mapper );
    }
    
    /**
     * Only records with a non-null key pass the branch's filter. DELETE events therefore reach the
     * account topic as null-valued records for their key, while events without a payload are
     * dropped.
     */
    @Override
    protected KStream<String, UserEvent> eventPostProcess( KStream<String, UserEvent> stream ) {
        KStream<String, UserEvent> processed = super.eventPostProcess( stream );
        // derive account records from the user events and publish them to the account topic
        processed.map( (k, v) -> ((UserEventHandler) eventHandler).toAccountEvent( k, v ) )
                .filter( (k, v) -> k != null )
                .peek( (k, v) -> LOG.debug( "[{}@{}] account: {}", accountTopic.name(), k, v ) )
                .to( accountTopic.name(), Produced.with( Serdes.String(), accountSerde ) );
        // Returns the base-processed stream unchanged; the account branch only adds an extra
        // output.
        return processed;
    }
    
}
