// Stand-in for media3's TransferListener: told when a data source opens, reads and closes.
package player;

public interface TransferListener {
    void onTransferInitializing(DataSource source, boolean isNetwork);

    void onBytesTransferred(DataSource source, boolean isNetwork, int bytes);

    void onTransferEnd(DataSource source, boolean isNetwork);
}
