/*
 * Answers null through EMPTY_PROVIDER until delegate is replaced, and get always forwards to
 * whichever delegate is current. handler is only stored here, for whoever delivers the provider.
 */
package f6;

import e7.Provider;

/** A provider filled in once, later; the waiting {@link #handler} is told when it arrives. */
public class OptionalProvider implements Provider {
    /** The empty provider that {@link #delegate} holds until one is provided. */
    public static final Provider EMPTY_PROVIDER = () -> null;
    public Handler handler;
    /**
     * volatile makes a delegate set on one thread visible to get on another.
     */
    public volatile Provider delegate = EMPTY_PROVIDER;

    public OptionalProvider(Handler handler) {
        this.handler = handler;
    }

    @Override
    public Object get() {
        return delegate.get();
    }

    /** Takes the provider once it arrives. */
    public interface Handler {
        void handle(Provider provider);
    }
}
