/* Stand-in for the platform framework (not its source): one message of a result. */
package inc.yukawa.chain.base.core.domain.result;

public class ResultDetail {
    public static final String OK = "OK";
    public static final String INFO = "INFO";
    public static final String ERROR = "ERROR";

    private String level;
    private String text;
    private String code;
    private String ref;

    public ResultDetail() {
    }

    public ResultDetail(String level, String text, String code, String ref) {
        this.level = level;
        this.text = text;
        this.code = code;
        this.ref = ref;
    }

    public static ResultDetail ok(String text) {
        return new ResultDetail(OK, text, null, null);
    }

    public static ResultDetail info(String text, String code, String ref) {
        return new ResultDetail(INFO, text, code, ref);
    }

    public static ResultDetail error(Throwable e) {
        return new ResultDetail(ERROR, e.getMessage(), e.getClass().getSimpleName(), null);
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    @Override
    public String toString() {
        return level + " " + code + ": " + text;
    }
}
