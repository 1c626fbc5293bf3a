package unnamed;

import java.io.IOException;

/**
 * Base for named handlers. The open and close hooks default to doing nothing.
 */
public abstract class RequestHandler {
  /** Called on open. */
  public void onOpen(ByteBuffer thread) throws IOException {}
  /** Called on close. */
  public void onClose(ByteBuffer thread) throws IOException {}

  /** A fresh instance of the same struct, for each element read into a list or map. */
  public RequestHandler newInstance() {
    try {
      return (RequestHandler) getClass().newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot create instance of " + getClass().getName(), e);
    }
  }

  /** Name for identification. */
  public abstract String getName();
}
