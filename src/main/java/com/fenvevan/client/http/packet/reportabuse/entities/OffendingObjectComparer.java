/*
 * Orders OffendingObject instances by ascending id through the Comparer interface, returning 1, -1
 * or 0. It compares the ids directly instead of subtracting them, so extreme ids cannot overflow.
 */
package com.fenvevan.client.http.packet.reportabuse.entities;

import com.fenvevan.client.utils.Comparer;

public class OffendingObjectComparer
  implements Comparer
{
  public int compare(Object obj1, Object obj2)
  {
    int offendingObject1 = ((OffendingObject)obj1).getId();
    int offendingObject2 = ((OffendingObject)obj2).getId();
    int result = 0;
    if (offendingObject1 > offendingObject2) {
      result = 1;
    } else if (offendingObject1 < offendingObject2) {
      result = -1;
    }
    return result;
  }
}
