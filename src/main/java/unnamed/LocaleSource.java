package unnamed;

import java.util.Locale;

/**
 * Supplies a value and a Locale chosen by an integer variant.
 */
public interface LocaleSource {


  Object getValue();

  Locale get(int variant);

}
