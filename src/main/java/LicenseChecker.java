import javax.microedition.rms.RecordStore;

/**
 * The game's own record of one purchase, kept in the record store storeName as one record of one
 * byte, the way onPaymentResult writes it. The item counts as bought once value reaches
 * baseValue.
 */
public final class LicenseChecker {
    final String storeName;
    final byte baseValue;
    byte value;

    public LicenseChecker(String storeName, byte baseValue) {
        this.storeName = storeName;
        this.baseValue = baseValue;
    }

    /** Reads value from the store; a missing or unreadable store leaves it 0, not bought. */
    public void load() {
        value = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            try {
                // Only the first byte of record 1 counts. A store without that record throws and
                // ends in the catch as 0.
                value = store.getRecord(1)[0];
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            value = 0;
        }
    }

    /** Keeps value in the store and tells whether the item is now bought. */
    public boolean verify() {
        try {
            // The store is removed first so the new record gets id 1 again, the id load reads. A
            // missing store is ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            store.addRecord(new byte[]{value}, 0, 1);
            // Write failures are swallowed. The answer then comes from value in memory, not from
            // what was stored.
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return isPurchased();
    }

    public boolean isPurchased() {
        // Bytes are signed, so a negative value is never bought.
        return value >= baseValue;
    }
}
