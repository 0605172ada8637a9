package oracle.spatial.geocoder.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Hands out the Road, POI or Intersection candidates of a list in descending matchScore;
 * equal scores keep their list order. A null list has nothing to hand out.
 */
public class Sorter
{
  private ArrayList items;
  private int next = 0;

  public Sorter(ArrayList candidates)
  {
    items = (candidates == null) ? new ArrayList() : new ArrayList(candidates);
    Collections.sort(items, new Comparator()
    {
      public int compare(Object a, Object b)
      {
        return score(b) - score(a);
      }
    });
  }

  private static int score(Object o)
  {
    if (o instanceof Road)
      return ((Road)o).matchScore;
    if (o instanceof POI)
      return ((POI)o).matchScore;
    return ((Intersection)o).matchScore;
  }

  public boolean hasNext()
  {
    return next < items.size();
  }

  public Object getNext()
  {
    return items.get(next++);
  }
}
