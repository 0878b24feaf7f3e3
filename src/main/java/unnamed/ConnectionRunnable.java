/*
 * A Runnable that calls connect on the client of the owner's connection.
 */
package unnamed;

public final class ConnectionRunnable implements Runnable {
    public final ConnectionOwner owner;

    public ConnectionRunnable(ConnectionOwner owner) {this.owner = owner;}

    @Override
    public final void run() {
        this.owner.connection.client.connect();
    }
}
