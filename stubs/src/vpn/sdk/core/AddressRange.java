package vpn.sdk.core;

/**
 * Stand-in for the streaming VPN SDK's address with prefix length.
 */
public final class AddressRange {
    private final String address;
    private final int prefixLength;

    public AddressRange(String address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }

    /** "10.0.0.0/8" */
    public static AddressRange parse(String cidr) {
        String[] parts = cidr.trim().split("/");
        return new AddressRange(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 32);
    }

    public String getAddress() {
        return address;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    @Override
    public String toString() {
        return address + "/" + prefixLength;
    }
}
