/*
 * Wraps one record store at a time, where each record holds a single string written with writeUTF
 * and is added, read or replaced by id. Every failure is printed and swallowed, and a default is
 * returned: 0 from getRecordCount and addRecord, null from getRecord. openStore must run before
 * the record methods. HighScores pairs each open with closeStore, since a record store only closes
 * after as many closes as opens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreManager
{
  private RecordStore store;
  private RecordEnumeration enumeration;
  private String name;
  
  public static void deleteStore(String name)
  {
    // Errors such as a missing or still-open store are printed, not thrown.
    try { RecordStore.deleteRecordStore(name);
    }
    catch (Exception ex) {
      System.out.println(name + " - " + ex.getMessage());
    }
  }
  
  public void openStore(String name) {
    this.name = name;
    
    // Passing true creates the store if it does not exist.
    try { store = RecordStore.openRecordStore(this.name, true);
    }
    catch (RecordStoreException ex)
    {
      System.out.println("open " + this.name + " error:" + ex.getMessage());
    }
  }
  
  public void closeStore()
  {
    try {
      // A store that is already closed is ignored silently; other close errors are printed.
      store.closeRecordStore();
    } catch (RecordStoreNotOpenException e) {
    } catch (RecordStoreException ex) {
      System.out.println("close " + name + " error:" + ex.getMessage());
    }
  }
  
  public int getRecordCount()
  {
    int i = 0;
    try { i = store.getNumRecords();
    } catch (RecordStoreNotOpenException ex) {
      System.out.println("getNumRecord error:" + ex.getMessage());
    }
    return i;
  }
  
  public int addRecord(String value) {
    int id = 0;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(stream);
    try {
      // writeUTF puts a two-byte length before the modified UTF-8 bytes, and readUTF in getRecord
      // reads that length back.
      data.writeUTF(value);
      byte[] bytes = stream.toByteArray();
      // Returns the new record id; 0 means the add failed.
      id = store.addRecord(bytes, 0, bytes.length);
    }
    catch (Exception e)
    {
      System.out.println("Engine Error:addRecord");
    }
    return id;
  }
  
  public String getRecord(int id) {
    String result = null;
    try {
      byte[] bytes = store.getRecord(id);
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
      
      result = new DataInputStream(stream).readUTF();
    }
    catch (Exception e)
    {
      System.out.println("Engine Error:getRecord");
    }
    return result;
  }
  
  public void setRecord(int id, String value)
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(stream);
    try {
      data.writeUTF(value);
      byte[] bytes = stream.toByteArray();
      // The id must already exist, because setRecord replaces a record and does not add one.
      store.setRecord(id, bytes, 0, bytes.length);
    }
    catch (Exception e)
    {
      System.out.println("Engine Error:setRecord");
    }
  }
  
  public void deleteRecord(int id)
  {
    try
    {
      // Errors, such as an unknown id, are ignored.
      store.deleteRecord(id);
    }
    catch (Exception e) {}
  }
  
  public String decodeString(String input, int index, String delim)
  {
    // Splits the input by delim through GameCanvas2.getToken; HighScores passes 1 for the name and
    // 2 for the score.
    return GameCanvas2.getToken(input, index, delim);
  }
}
