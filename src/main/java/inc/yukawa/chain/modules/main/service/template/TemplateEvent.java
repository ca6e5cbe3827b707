/*
 * Defines the event that carries a Template payload, with its module fixed to "main". JAXB and
 * Jackson annotations let it be written as XML or JSON, and Jackson ignores unknown fields when
 * reading.
 */
package inc.yukawa.chain.modules.main.service.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import inc.yukawa.chain.base.core.domain.notification.Template;
import inc.yukawa.chain.base.core.event.ChainEventBean;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "template-event")
@XmlType(name = "TemplateEvent")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateEvent extends ChainEventBean<Template> {
    private static final String module = "main";

    /**
     * The no-argument constructor lets serializers create the object, and it still sets the
     * module.
     */
    public TemplateEvent() {
        setModule(module);
    }

    /**
     * Matches the (name, payload) shape used as the event factory in TemplateRepo.
     */
    public TemplateEvent(final String name, final Template payload) {
        super(module, name, payload);
    }

}
