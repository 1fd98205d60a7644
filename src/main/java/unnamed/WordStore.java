package unnamed;

/**
 * Iterates dictionary words cursor-style: open, then current and next, then close.
 */
public interface WordStore {

    int count();

    void loadColumnIndexes();

    boolean open();

    DictionaryWord current();

    boolean next();

    boolean close();

    boolean save(DictionaryWord word);

    String getErrorMessage();

}
