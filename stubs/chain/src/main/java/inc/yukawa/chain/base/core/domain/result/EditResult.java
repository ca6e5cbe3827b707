/* Stand-in for the platform framework (not its source): the outcome of a write. */
package inc.yukawa.chain.base.core.domain.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

public class EditResult {
    private String op;
    /** simple name of the class of what the write answered (the entity, or the error) */
    private String type;
    private String key;
    private List<ResultDetail> details = new ArrayList<>();

    public EditResult() {
    }

    public EditResult(String op, Class<?> type) {
        this.op = op;
        this.type = type.getSimpleName();
    }

    public EditResult(String op, Class<?> type, String key, ResultDetail... details) {
        this(op, type);
        this.key = key;
        this.details.addAll(Arrays.asList(details));
    }

    public void addMessage(ResultDetail detail) {
        details.add(detail);
    }

    public <T> void addViolations(Set<ConstraintViolation<T>> violations) {
        violations.forEach(v -> details.add(new ResultDetail(ResultDetail.ERROR, v.getMessage(),
                "ConstraintViolation", v.getPropertyPath().toString())));
    }

    public boolean hasError() {
        return findError() != null;
    }

    public ResultDetail findError() {
        return details.stream().filter(d -> ResultDetail.ERROR.equals(d.getLevel())).findFirst().orElse(null);
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<ResultDetail> getDetails() {
        return details;
    }

    public void setDetails(List<ResultDetail> details) {
        this.details = details;
    }
}
