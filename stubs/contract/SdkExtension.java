// Stand-in for androidx's SDK extension version check; only unreachable library leftovers use it.
package contract;

public abstract class SdkExtension {
    public static int version() {
        throw new UnsupportedOperationException();
    }
}
