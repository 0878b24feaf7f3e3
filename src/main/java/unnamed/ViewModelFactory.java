/*
 * Abstract view-model store that also creates view models, by canonical name and class, in
 * subclasses.
 */
package unnamed;

public abstract class ViewModelFactory extends ViewModelStore implements ViewModelProviderFactory {

    public abstract <T extends ViewModel2> T create(String canonicalName, Class<T> listType);
}
