/*
 * Checked IOException subtype. The no-argument constructor leaves the message null, and the other
 * passes its message to IOException.
 */
package com.fenvevan.exception;

import java.io.IOException;

public class ExternalStorageNeededException extends IOException
{
	public ExternalStorageNeededException()
	{
        
  }

  public ExternalStorageNeededException(String detailMessage)
  {
    super(detailMessage);
  }
}
