/* Stand-in for the platform framework (not its source): one page of matches and their total. */
package inc.yukawa.chain.base.core.domain.result;

import java.util.List;

public class QueryResult<T> {
    private List<T> items;
    private long total;

    public QueryResult() {
    }

    public QueryResult(List<T> items, long total) {
        this.items = items;
        this.total = total;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
