/*
 * The key server (TSM) as the backend replacement sees it: the stand-in in stubs/tsm implements it, and a
 * booking paid for a rocket check-in asks it for the room key.
 */
package stubs.backend;

public interface KeyServer {

    /** Issues a key (label "room:purchase key", valid from begin to end, epoch millis) to the phone of the invitation code. */
    void issue(String invitationCode, String keyId, String label, long begin, long end, String cardNumber);

    /** Revokes the key issued under keyId. */
    void revoke(String invitationCode, String keyId);
}
