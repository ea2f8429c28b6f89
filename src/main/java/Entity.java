/** Base of skills (Item) and goods (Equipment): an id, a count and rows of values. */
public abstract class Entity
{
  public int id;

  public int count = 1;

  public int getTypeId()
  {
    return id;
  }

  public abstract short getValue(int row, int col);
}
