/*
 * Folds user events into the stored user and turns each resulting event into an account record.
 * putMerge fills fields that an incoming user leaves null. onCustomEvent sends group appends and
 * removals to onGroupsModify, which edits the stored user's group contexts in place and returns
 * the stored event. toAccountEvent then builds a keyed account: it copies the username, encodes
 * any password, fills the details map according to the configured switches and keys, and resolves
 * roles through the groups repository.
 */
package inc.yukawa.chain.modules.main.service.user.stream;

import inc.yukawa.chain.base.core.event.ChainEventBean;
import inc.yukawa.chain.kafka.event.BaseEventHandler;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.event.user.UserEvent;
import inc.yukawa.chain.modules.main.service.group.GroupsRepo;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.AccountStatus;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.domain.GroupContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.kafka.streams.KeyValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class UserEventHandler extends BaseEventHandler<User, UserEvent> {
    
    private static final Logger LOG = LoggerFactory.getLogger( UserEventHandler.class );
    
    /**
     * This and the next two switches default to true; setAccountDetails checks them to decide
     * which user data goes into the account's details map.
     */
    @Value( "${chain.security.account.details.includeGroups:true}" )
    protected boolean includeGroupsAsDetails;
    
    @Value( "${chain.security.account.details.includeOrganisationIds:true}" )
    protected boolean includeOrganisationIdsAsDetails;
    
    @Value( "${chain.security.account.details.includeUserDetails:true}" )
    protected boolean includeUserDetails;
    
    @Value( "${chain.security.account.details.groupsKey:groups}" )
    @Deprecated
    protected String groupsKey;
    
    @Value( "${chain.security.account.details.groupContextsKey:groupContexts}" )
    protected String groupContextsKey;
    
    @Value( "${chain.security.account.details.organisationIdsKey:organisationIds}" )
    protected String organisationIdsKey;
    
    @Value( "${chain.security.account.details.defaultOrgIdKey:defaultOrgId}" )
    protected String defaultOrgIdKey;
    
    /**
     * Used by toAccount to resolve the user's groups and group contexts into roles and role
     * contexts.
     */
    protected final GroupsRepo groupsRepo;
    
    private final PasswordEncoder encoder;
    
    public UserEventHandler( GroupsRepo groupsRepo, PasswordEncoder encoder ) {
        super();
        this.groupsRepo = groupsRepo;
        this.encoder = encoder;
    }
    
    /**
     * A null person, group list, group contexts or org ids on the incoming user count as unchanged
     * and are taken from the stored user before the base merge runs. An empty but non-null
     * collection still replaces the stored one.
     */
    @Override
    protected User putMerge( User origPayload, User evtPayload ) {
        if ( evtPayload.getPerson() == null ) {
            evtPayload.setPerson( origPayload.getPerson() );
        }
        if ( evtPayload.getGroups() == null ) {
            evtPayload.setGroups( origPayload.getGroups() );
        }
        if ( evtPayload.getGroupContexts() == null ) {
            evtPayload.setGroupContexts( origPayload.getGroupContexts() );
        }
        if ( evtPayload.getOrgIds() == null ) {
            evtPayload.setOrgIds( origPayload.getOrgIds() );
        }
        return super.putMerge( origPayload, evtPayload );
    }
    
    /**
     * Any other name falls through to the base handler.
     */
    @Override
    protected UserEvent onCustomEvent( UserEvent orig, UserEvent evt ) {
        switch ( evt.getName() ) {
            case "SYNCHRONIZE":
                return onSynchronize( orig, evt );
            case "GROUPS_APPEND":
                return onGroupsAppend( orig, evt );
            case "GROUPS_REMOVE":
                return onGroupsRemove( orig, evt );
        }
        return super.onCustomEvent( orig, evt );
    }
    
    protected UserEvent onSynchronize( UserEvent orig, UserEvent evt ) {
        return orig;
    }
    
    protected UserEvent onGroupsAppend( UserEvent orig, UserEvent evt ) {
        return onGroupsModify( orig, evt, ( curGroups, addGroups ) -> curGroups.addAll( addGroups ) );
    }
    
    protected UserEvent onGroupsRemove( UserEvent orig, UserEvent evt ) {
        return onGroupsModify( orig, evt, ( curGroups, delGroups ) -> curGroups.removeAll( delGroups ) );
    }
    
    /**
     * Every event context is matched by org id against the stored user's contexts, or given a
     * fresh empty context, and its group set is changed in place. Both branches return the stored
     * event.
     */
    protected UserEvent onGroupsModify( UserEvent orig, UserEvent evt, BiConsumer<Set<String>, Set<String>> mergeOperation ) {
        final User user = orig.getPayload();
        final User evtUser = evt.getPayload();
        // Nothing changes when either payload is missing or the event has no group contexts. A
        // stored user without contexts first gets an empty set, so matches and additions have
        // somewhere to go.
        if ( user != null && evtUser != null && evtUser.getGroupContexts() != null && !evtUser.getGroupContexts().isEmpty() ) {
            if ( user.getGroupContexts() == null ) {
                user.setGroupContexts( new HashSet<>() );
            }
            evtUser.getGroupContexts().forEach( groups -> {
                final var existing = user.getGroupContexts().stream()
                        .filter( c -> Objects.equals( groups.getOrgId(), c.getOrgId() ) )
                        .findAny();
                final var ctx = existing.orElse( new GroupContext( groups.getOrgId(), new HashSet<>() ) );
                // Example: stored {a,b}, event {b,c}; removeAll leaves {a}, append then gives
                // {a,b,c}, and remove leaves {a}. A new org's context that ends up empty, as after
                // any remove, is not added. An existing context emptied this way stays on the
                // user.
                ctx.getGroups().removeAll( groups.getGroups() );
                mergeOperation.accept( ctx.getGroups(), groups.getGroups() );
                // a context for a new organisation has to be added to the user
                if ( !existing.isPresent() && !ctx.getGroups().isEmpty() ) {
                    user.getGroupContexts().add( ctx );
                }
            } );
        } else {
            LOG.info( "Skipping GroupsModify {} against {}", evt, orig );
        }
        return orig;
    }
    
    /**
     * A missing event or a DELETE yields a null value for the key. An event without a payload
     * yields a null key, which the stream drops.
     */
    public KeyValue<String, Account> toAccountEvent( String key, UserEvent userEvent ) {
        if ( userEvent == null || "DELETE".equalsIgnoreCase( userEvent.getName() ) ) {
            return KeyValue.pair( key, null );
        }
        if ( userEvent.getPayload() == null ) {
            return KeyValue.pair( null, null );
        }
        final Account acc = toAccount( userEvent.getPayload() );
        // Only creations get default status flags; other events keep the account's status as it
        // is.
        if ( "CREATE".equalsIgnoreCase( userEvent.getName() ) ) {
            initStatus( acc );
        }
        return KeyValue.pair( key, acc );
    }
    
    /**
     * Starts from the user's own account when present, so fields already set there carry over. The
     * user's account field is cleared before the role lookups.
     */
    private Account toAccount( final User user ) {
        final Account acc = user.getAccount() != null ? user.getAccount() : new Account();
        if ( acc.getCredentials() == null ) acc.setCredentials( new Credentials() );
        acc.getCredentials().setUsername( user.getUsername() );
        if ( acc.getCredentials().getPassword() != null ) acc.getCredentials().setPassword( encoder.encode( acc.getCredentials().getPassword() ) );
        
        setAccountDetails( acc, user );
        
        user.setAccount( null ); // the account is not kept on the user
        if ( user.getGroups() != null ) {
            // Blocks until the repository's reactive result is collected. Without groups, any
            // roles already on the account stay.
            acc.setRoles( new HashSet<>( groupsRepo.getRoles( user.getGroups() ).collectList().toProcessor().block() ) );
        }
        if ( user.getGroupContexts() != null ) {
            acc.setRoleContexts( new HashSet<>( groupsRepo.getRoleContexts( user.getGroupContexts() ).collectList().toProcessor().block() ) );
        }
        
        return acc;
    }
    
    /**
     * Each entry is written only when its switch is on and the user value is non-null. The map is
     * created on first need, and collections are copied into new lists or sets.
     */
    protected void setAccountDetails( final Account acc, final User user ) {
        if ( includeGroupsAsDetails && user.getGroups() != null ) {
            if ( acc.getDetails() == null ) acc.setDetails( new HashMap<>() );
            acc.getDetails().put( groupsKey, new LinkedList<>( user.getGroups() ) );
        }
        if ( includeGroupsAsDetails && user.getGroupContexts() != null ) {
            if ( acc.getDetails() == null ) acc.setDetails( new HashMap<>() );
            acc.getDetails().put( groupContextsKey, new HashSet<>( user.getGroupContexts() ) );
        }
        if ( includeOrganisationIdsAsDetails && user.getOrgIds() != null ) {
            if ( acc.getDetails() == null ) acc.setDetails( new HashMap<>() );
            acc.getDetails().put( organisationIdsKey, new LinkedList<>( user.getOrgIds() ) );
        }
        if ( includeOrganisationIdsAsDetails && user.getDefaultOrgId() != null ) {
            if ( acc.getDetails() == null ) acc.setDetails( new HashMap<>() );
            acc.getDetails().put( defaultOrgIdKey, user.getDefaultOrgId() );
        }
        // User details are added last, so one that shares a key with a configured key overwrites
        // it.
        if ( includeUserDetails && user.getDetails() != null ) {
            if ( acc.getDetails() == null ) acc.setDetails( new HashMap<>() );
            acc.getDetails().putAll( user.getDetails() );
        }
    }
    
    /**
     * In an existing status, each of the three checked flags that is null becomes true and only an
     * explicit false is kept; a null accountNonLocked becomes true. A missing status becomes one
     * with all four constructor flags true.
     */
    protected Account initStatus( Account account ) {
        final AccountStatus s = account.getStatus();
        if ( s != null ) {
            s.setAccountNonExpired( !Boolean.FALSE.equals( s.getAccountNonExpired() ) );
            s.setAccountNonLocked( !Boolean.FALSE.equals( s.getAccountNonLocked() ) );
            s.setCredentialsNonExpired( !Boolean.FALSE.equals( s.getCredentialsNonExpired() ) );
        } else {
            account.setStatus( new AccountStatus( true, true, true, true ) );
        }
        return account;
    }
    
}
