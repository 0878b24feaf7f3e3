/*
 * Adapts a ClientRecord to Runnable so that running it calls the record's execute method.
 */
package unnamed;

public final class ActionRunnable implements Runnable {
  public final ApiManager.ClientRecord target;

  public ActionRunnable(ApiManager.ClientRecord target) {
    this.target = target;
  }

  @Override public final void run() {
    this.target.execute();
  }
}
