/*
 * Holds two indices into a menu screen; either selection opens that index on the screen and then
 * resumes it.
 */
package unnamed;

public class MenuRange
  {
  private int startIndex;
  private int endIndex;
  private MenuScreen menu;

  public MenuRange(MenuScreen menu, int startIndex, int endIndex)
    {
    this.menu = menu;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    }

  public void selectStart()
    {
    menu.openMenu(startIndex);
    menu.resume();
    }

  public void selectEnd()
    {
    menu.openMenu(endIndex);
    menu.resume();
    }
  }
