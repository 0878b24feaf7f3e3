/*
 * Callback that receives an operation's result together with its type, a flag and extras.
 */
package unnamed;

public interface OperationListener
{
    void onOperationResult(OperationResult result, Operation.Type operationType, boolean flag, Extras extras);
}
