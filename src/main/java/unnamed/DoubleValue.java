/*
 * Two nullable strings with accessors; only the first is rendered to HTML.
 */
package unnamed;

import org.apache.commons.lang.StringUtils;

public class DoubleValue {

    private String first;
    private String second;

    public boolean isFirstEmpty() {
        return StringUtils.isEmpty(first);
    }

    /**
     * Writes only first as a single table cell as is; a null first appears as the text "null".
     */
    public void appendHtml(StringBuilder htmlBuilder) {
        htmlBuilder.append("<TD style=\"white-space: nowrap\">");
        htmlBuilder.append(first);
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


}
