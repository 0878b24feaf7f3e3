package unnamed;

/**
 * Creates view models by calling a class's public no-argument constructor through reflection.
 */
public class ReflectiveFactory implements ViewModelProviderFactory {
    public <T extends ViewModelBase> T create(Class<T> modelClass) {
        try {
            // Classes that cannot be instantiated or whose constructor is not accessible fail as a
            // RuntimeException naming the class.
            return modelClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
    }
}
