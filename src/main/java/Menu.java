/** A cursor over rows x columns of int values, -1 where empty, filled row by row. */
public final class Menu
{
  private int rows;

  private int cols;

  private int[] values = new int[0];

  private int count;

  private int row;

  private int col;

  public void setSize(int rows, int cols)
  {
    this.rows = rows;
    this.cols = cols;
    values = new int[rows * cols];
    for(int i = 0; i < values.length; i++)
    {
      values[i] = -1;
    }
    count = 0;
    reset();
  }

  public void reset()
  {
    row = 0;
    col = 0;
  }

  public void add(int value)
  {
    if(count < values.length)
    {
      values[count++] = value;
    }
  }

  public int get(int row, int col)
  {
    if(row < 0 || row >= rows || col < 0 || col >= cols)
    {
      return -1;
    }
    return values[row * cols + col];
  }

  public int getSelected()
  {
    return row * cols + col;
  }

  public int getRow()
  {
    return row;
  }

  public int getColumn()
  {
    return col;
  }

  public int getSelectedValue()
  {
    return get(row, col);
  }

  /**
   * Mode 0 moves over the grid, 1 left and right, 2 up and down. Returns -1 on confirm, -2 on
   * back, -3 when the cursor moved, else 0.
   */
  public int update(int mode)
  {
    if(Input.isPressed(20608))
    {
      Input.clear();
      return -1;
    }
    if(Input.isPressed(40960))
    {
      Input.clear();
      return -2;
    }
    int oldRow = row;
    int oldCol = col;
    if(mode != 2)
    {
      if(Input.isPressed(4) && col > 0)
      {
        col--;
      }
      else if(Input.isPressed(8) && col < cols - 1)
      {
        col++;
      }
    }
    if(mode != 1)
    {
      if(Input.isPressed(1) && row > 0)
      {
        row--;
      }
      else if(Input.isPressed(2) && row < rows - 1)
      {
        row++;
      }
    }
    if(row != oldRow || col != oldCol)
    {
      Input.clear();
      return -3;
    }
    return 0;
  }
}
