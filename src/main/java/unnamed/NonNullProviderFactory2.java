package unnamed;

/** Provides the shared {@link Provided} instance. */
public final class NonNullProviderFactory2 implements Provider {
  public static final NonNullProviderFactory2 INSTANCE =
      new NonNullProviderFactory2();

  @Override
  public Object get() {
    Provided instance = Provided.INSTANCE;
    // Throws rather than hand a null Provided.INSTANCE to callers.
    UiUtils.checkNotNull(instance, "Cannot return null from a non-@Nullable @Provides method");
    return instance;
  }
}
