/*
 * Runs ClientConnection.reconnect on the given manager while holding that manager's lock, and
 * releases the lock even if reconnect throws.
 */
package unnamed;

public final class ReconnectTask implements Runnable {
    public final ClientConnection manager;

    public ReconnectTask(ClientConnection manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        this.manager.lock.lock();

        try {
            ClientConnection.reconnect(this.manager);
        } finally {
            this.manager.lock.unlock();
        }

    }
}
