/*
 * Three nullable strings with accessors and emptiness checks on the first.
 */
package unnamed;

import org.apache.commons.lang.StringUtils;

public class TripleItem {

    private String first;
    private String second;
    private String third;

    public boolean isFirstEmpty() {
        return StringUtils.isEmpty(first);
    }
    /**
     * Checks the other item, not this one: true when it is null or its first value is null or
     * empty.
     */
    public boolean isFirstEmptyOf(TripleItem triple2) {
        return triple2 == null || StringUtils.isEmpty(triple2.first);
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

}
