/* Stand-in for the platform: a group-by under construction; finish() gives the grouped DataSet. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] fields;
    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add("count(*) as " + alias);
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add("sum(" + field + ") as " + alias);
        return this;
    }

    public DataSet finish() {
        String groups = String.join(", ", fields);
        String items = aggregates.isEmpty() ? groups : groups + ", " + String.join(", ", aggregates);
        return new DataSet("select " + items + " from (" + source.getSql() + ") ds group by " + groups, source.getParams());
    }
}
