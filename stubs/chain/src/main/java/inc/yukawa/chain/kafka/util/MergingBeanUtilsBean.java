/* Stand-in for the platform framework (not its source): copies bean properties, leaving out null values. */
package inc.yukawa.chain.kafka.util;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtilsBean;

public class MergingBeanUtilsBean extends BeanUtilsBean {

    public enum Strategy {
        /** each non-null property of the source replaces the destination's */
        PUT
    }

    public MergingBeanUtilsBean(Strategy strategy) {
        super();
    }

    @Override
    public void copyProperty(Object bean, String name, Object value)
            throws IllegalAccessException, InvocationTargetException {
        if (value != null) {
            super.copyProperty(bean, name, value);
        }
    }
}
