// Stand-in for the ads SDK's client configuration: one instance holding the flag values.
package client;

public final class ClientConfig {
    public static final ClientConfig instance = new ClientConfig();

    public final Flags flags = new Flags();
}
