/*
 * A callback that receives one result of type R, which must be a subtype of Result.
 */
package unnamed;

public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
