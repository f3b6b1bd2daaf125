/**
 * Keeps a ranked table in a record store, highest score first. Each record i+1 holds a name and a
 * score joined by character 7, and these are read into names and scores in order. An empty store
 * is seeded with "XXX" entries. addScore inserts a score at its rank, drops the last entry and
 * rewrites every record, and the store is opened and closed around each load or save.
 */
public class HighScores
{
  private int count;
  private RecordStoreManager store = new RecordStoreManager(); private String storeName;
  private int multiplier = 0;
  
  public String[] names;
  public int[] scores;
  
  public HighScores(String shortName, int defaultScores, int mult)
  {
    storeName = shortName;
    store.openStore(storeName);
    multiplier = mult;
    count = store.getRecordCount();
    if (count <= 0) {
      initRecords(defaultScores);
    }
    loadEntries();
    store.closeStore();
  }
  
  private void initRecords(int defaultScores)
  {
    count = defaultScores;
    for (int i = 0; i < defaultScores; i++) {
      // Seeds descending scores: with 3 entries and a multiplier of 100 they are 300, 200 and 100.
      store.addRecord("XXX" + (char)7 + String.valueOf((count - i) * multiplier));
    }
  }
  
  private void loadEntries()
  {
    names = new String[count];
    scores = new int[count];
    String record = null;
    for (int i = 0; i < count; i++)
    {
      // Record ids start at 1 and are read as 1 to count, so they must be contiguous.
      record = store.getRecord(1 + i);
      names[i] = store.decodeString(record, 1, String.valueOf((char)7));
      
      // Token 2 must be a decimal number, or Integer.valueOf throws.
      scores[i] = Integer.valueOf(store.decodeString(record, 2, String.valueOf((char)7))).intValue();
    }
  }
  
  public boolean qualifies(int score)
  {
    for (int i = 0; i < count; i++) {
      // The test is strictly greater, so a score equal to every entry does not qualify.
      if (scores[i] < score) {
        return true;
      }
    }
    return false;
  }
  
  public void addScore(String name, int score)
  {
    boolean found = false;
    for (int i = 0; i < count; i++) {
      if (found) {
        break;
      }
      if (scores[i] < score)
      {
        // Shifts the lower entries down one slot and loses the last one: with 500, 400, 300,
        // adding 450 gives 500, 450, 400.
        for (int j = count - 1; j > i; j--)
        {
          names[j] = names[(j - 1)];
          scores[j] = scores[(j - 1)];
        }
        names[i] = name;
        scores[i] = score;
        found = true;
      }
    }
    store.openStore(storeName);
    // Writes every entry even when no slot was lower, so the stored table matches the arrays.
    for (int i = 0; i < count; i++) {
      store.setRecord(i + 1, names[i] + (char)7 + scores[i]);
    }
    store.closeStore();
  }
  
  public int getCount()
  {
    return count;
  }
}
