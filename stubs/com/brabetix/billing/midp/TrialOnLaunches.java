package com.brabetix.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the billing SDK's launch-count trial check, written from its callers and MasUrl.
 * Each counted launch adds one record to a record store on the handset; once
 * MasUrl.MAS_EXPIRATION_LAUNCHES launches are counted, the trial has expired.
 */
public class TrialOnLaunches
{
  private static final String STORE_NAME = "MasLaunches";

  /**
   * Returns true, and shows MasUrl.DISPLAY_MESSAGE on the MIDlet's display, once the MIDlet has
   * been launched MasUrl.MAS_EXPIRATION_LAUNCHES times; false otherwise.
   */
  public static boolean expirationOnLaunches(MIDlet midlet)
  {
    int launches = 0;
    try
    {
      RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
      launches = rs.getNumRecords();
      rs.closeRecordStore();
    }
    catch (Exception e) {}
    if (launches < MasUrl.MAS_EXPIRATION_LAUNCHES) {
      return false;
    }
    Alert alert = new Alert(null, MasUrl.DISPLAY_MESSAGE, null, AlertType.INFO);
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(midlet).setCurrent(alert);
    return true;
  }

  /**
   * Counts this launch.
   */
  public static void setIsCheckedExpiration()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
      rs.addRecord(new byte[1], 0, 1);
      rs.closeRecordStore();
    }
    catch (Exception e) {}
  }
}
