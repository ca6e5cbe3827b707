/* Stand-in for the platform framework (not its source): marks a method as a named request. */
package inc.yukawa.chain.base.core.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ChainRequest {
    String value() default "";
}
