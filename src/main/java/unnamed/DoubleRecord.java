/*
 * Two nullable strings with accessors and emptiness checks on the first.
 */
package unnamed;

import org.apache.commons.lang.StringUtils;

public class DoubleRecord {

    private String first;
    private String second;

    public boolean isFirstEmpty() {
        return StringUtils.isEmpty(first);
    }
    /**
     * Checks the other record, not this one: true when it is null or its first value is null or
     * empty.
     */
    public boolean isFirstEmptyOf(DoubleRecord double2) {
        return double2 == null || StringUtils.isEmpty(double2.first);
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }


}
