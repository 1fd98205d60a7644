/*
 * Cursor-style word store: call loadColumnIndexes and open before reading current or stepping with
 * next, then close.
 */
package unnamed;

import com.ellevel.model.Word;

public interface WordStore {

    int count();

    void loadColumnIndexes();

    boolean open();

    Word current();

    boolean next();

    boolean close();

    boolean save(Word word);

    String getErrorMessage();

}
