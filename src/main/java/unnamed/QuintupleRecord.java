/*
 * Five nullable strings with accessors and emptiness checks on the first, which serves as the
 * record's key field for those checks.
 */
package unnamed;

import org.apache.commons.lang.StringUtils;

public class QuintupleRecord {

    private String first;
    private String second;
    private String third;
    private String fourth;
    private String fifth;

    public boolean isFirstEmpty() {
        return StringUtils.isEmpty(first);
    }
    /**
     * Checks the given record, not this one: true when it is null or its first value is null or
     * empty.
     */
    public boolean isFirstEmptyOf(QuintupleRecord record2) {
        return record2 == null || StringUtils.isEmpty(record2.first);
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

    public String getThird() {
        return third;
    }

    public void setThird(String third) {
        this.third = third;
    }

    public String getFourth() {
        return fourth;
    }

    public void setFourth(String fourth) {
        this.fourth = fourth;
    }

    public String getFifth() {
        return fifth;
    }

    public void setFifth(String fifth) {
        this.fifth = fifth;
    }
}
