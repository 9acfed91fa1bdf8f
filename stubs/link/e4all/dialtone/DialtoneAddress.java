/*
 * Replacement for the maker's DialtoneAddress: the address of a peer reached by its ticket.
 */
package link.e4all.dialtone;

import java.net.SocketAddress;

public final class DialtoneAddress extends SocketAddress {
    public final String ticket;

    public DialtoneAddress(String ticket) {
        this.ticket = ticket;
    }

    @Override
    public String toString() {
        return "dialtone:" + ticket;
    }
}
