package app.bridge;

/** The host a BackNavigationBinder is made for. */
public interface ActivityHost {
}
