/*
 * Stores and deletes security accounts keyed by username through a write DAO, hashing any supplied
 * password with the injected PasswordEncoder before the account is written.
 */
package inc.yukawa.chain.modules.main.service.user;

import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

import reactor.core.publisher.Mono;

@Repository("main.AccountRepo")
public class AccountRepo {
   private final MonoWriteDao<String, Account> accountWriteDao;
   private final PasswordEncoder encoder;

   @Autowired
   public AccountRepo(MonoWriteDao<String, Account> accountWriteDao, PasswordEncoder encoder) {
      this.accountWriteDao = accountWriteDao;
      this.encoder = encoder;
   }

   /**
    * Create/replace account, encoding the password if present
    *
    * @param account account
    * @return stored account
    */
   public Mono<Account> putAccount(Account account) {
      // Credentials and a non-blank username are required; Spring's Assert throws
      // IllegalArgumentException before any encoding or write takes place.
      Credentials credentials = account.getCredentials();
      Assert.notNull(credentials, "credentials");
      Assert.hasText(credentials.getUsername(), "username");
      String username = credentials.getUsername();

      // The encoded value replaces the password on the caller's own Credentials object, so the
      // passed account holds the hash afterwards; a null password is left null and stored as
      // given.
      if (credentials.getPassword() != null) {
         credentials.setPassword(encoder.encode(credentials.getPassword()));
      }

      return accountWriteDao.put(username, account);
   }

   /**
    * Delete account of the given user
    *
    * @param username username
    * @return delete result
    */
   public Mono<Integer> deleteAccount(String username) {
      // The DAO's integer result is passed through unchanged.
      return accountWriteDao.deleteKey(username);
   }

}
