/*
 * Extends a raw List with copying, appending and indexed reading of ByteString items.
 */
package unnamed;

import java.util.List;

public interface ItemList extends List {

  ItemList copy();

  void addItem(ByteString item);

  List<?> getItems();

  ByteString getItemAt(int position);
}
