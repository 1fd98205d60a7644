/*
 * Three nullable strings with accessors; only the first two count toward emptiness and HTML
 * output.
 */
package unnamed;

import org.apache.commons.lang.StringUtils;

public class TripleValue {
    private String first;
    private String second;
    private String third;

    /**
     * True only when both first and second are null or empty; third is ignored.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(first) && StringUtils.isEmpty(second);
    }

    /**
     * Writes first and second as two table cells as is, so a null shows as "null"; third is never
     * rendered.
     */
    public void appendHtml(StringBuilder htmlBuilder) {
        htmlBuilder.append("<TD style=\"white-space: nowrap\">");
        htmlBuilder.append(first);
        htmlBuilder.append("</TD>");
        htmlBuilder.append("<TD style=\"white-space: nowrap\">");
        htmlBuilder.append(second);
        htmlBuilder.append("</TD>");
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
