package unnamed;

import android.os.Bundle;
import android.view.View;

/**
 * Receives actions performed on views, each paired with extra event options.
 */
public interface ViewEventListener {

   /**
    * Handles an action on the given view.
    *
    * @param view        view to be handled
    * @param eventOption additional options
    */
   boolean handleViewAction(View view, EventOptions eventOption);

   abstract class EventOptions {
      static {
         new Bundle();
      }
   }
}
