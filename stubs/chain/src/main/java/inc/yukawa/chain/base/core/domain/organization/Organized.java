/* Stand-in for the platform framework (not its source): something that belongs to one organisation. */
package inc.yukawa.chain.base.core.domain.organization;

public interface Organized {
    String getOrgId();

    void setOrgId(String orgId);
}
