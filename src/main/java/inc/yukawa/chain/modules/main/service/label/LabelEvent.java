/*
 * Event carrying a Label for the main module, with an event name such as TAG_ASSIGNED or
 * TAG_REMOVED and an optional origin. It maps to XML as label-event and ignores unknown JSON
 * properties when read.
 */
package inc.yukawa.chain.modules.main.service.label;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import inc.yukawa.chain.base.core.domain.label.Label;
import inc.yukawa.chain.base.core.event.ChainEventBean;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "label-event")
@XmlType(name = "LabelEvent")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LabelEvent extends ChainEventBean<Label> {

    public static final String TAG_ASSIGNED = "TAG_ASSIGNED";
    public static final String TAG_REMOVED = "TAG_REMOVED";

    private static final String module = "main";
    private String origin;

    /**
     * The no-arg constructor, used when deserialising, still sets the module to main.
     */
    public LabelEvent() {
        setModule(module);
    }

    public LabelEvent(String name, Label payload) {
        super(module, name, payload);
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
