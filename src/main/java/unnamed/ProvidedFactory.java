/*
 * Supplies Provided.INSTANCE on every get, throwing a NullPointerException instead of returning
 * null; INSTANCE is the shared factory object.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;

/** Provides the shared {@link Provided} instance. */
public final class ProvidedFactory implements Provider {
  public static final ProvidedFactory INSTANCE =
      new ProvidedFactory();

  @Override
  public Object get() {
    Provided instance = Provided.INSTANCE;
    // Throws rather than hand a null Provided.INSTANCE to callers.
    Preconditions.checkNotNull(instance, "Cannot return null from a non-@Nullable @Provides method");
    return instance;
  }
}
