/* Stand-in for the platform framework (not its source): names a bean as a request service. */
package inc.yukawa.chain.base.core.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ChainService {
    String value();
}
