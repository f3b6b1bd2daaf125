/**
 * Receives ItemGrid selections: menu is the grid, selection its cursor.
 */
public interface MenuListener
{
  public void onMenuSelect(Object menu, int menuId, int selection);
}
