/* Stand-in for the platform framework (not its source): a message for the notification service. */
package inc.yukawa.chain.base.core.domain.notification;

import java.util.List;
import java.util.Map;

public class Notification {
    private String channel;
    private String sender;
    private List<String> recipients;
    private String subject;
    private String templateName;
    private String templateLang;
    private Map<String, Object> templateVars;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateLang() {
        return templateLang;
    }

    public void setTemplateLang(String templateLang) {
        this.templateLang = templateLang;
    }

    public Map<String, Object> getTemplateVars() {
        return templateVars;
    }

    public void setTemplateVars(Map<String, Object> templateVars) {
        this.templateVars = templateVars;
    }
}
