/*
 * A plain enum with no data or behaviour, so code that reacts to the mode must switch on these
 * three constants.
 */
package unnamed;

/**
 * How an unsubscription takes effect (remote config "subscription.deactivation.mode"):
 * IMMEDIATE ends the service at once; END_OF_PERIOD_ALIVE keeps it running until the paid period
 * ends; END_OF_PERIOD_DEAD keeps the subscription until the period ends but the service stops.
 */
public enum DeactivationMode {
    IMMEDIATE,
    END_OF_PERIOD_ALIVE,
    END_OF_PERIOD_DEAD
}
