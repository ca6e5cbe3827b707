/* Stand-in for the platform framework (not its source): a check the request layer runs before a request. */
package inc.yukawa.chain.security.principal;

public interface ChainSecurity {
    /**
     * @return the arguments the request goes on with
     * @throws org.springframework.security.access.AccessDeniedException when the call is refused
     */
    Object[] checkCall(String reqName, Object[] args, ChainPrincipal principal);
}
