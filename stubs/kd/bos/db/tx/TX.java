/* Stand-in for the platform: transactions; the data layer has no shared transaction, so a handle only records its mark. */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
