/*
 * Builds an authentication request and parses its reply. writePacket sends the command byte, then
 * the login, then the password, and processResponse reads a status byte and, on success, the
 * account type and id that the getters then return. Callers must run processResponse before the
 * getters, which return 0 until then.
 */
package com.gallerex.whoisd.personalization;

import com.gallerex.whoisd.personalization.commands.PersonalizationCommand;
import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PersonalizationAuthCommand extends PersonalizationCommand {
    private String login;
    private String password;

    // Results
    private int accountType;
    private int accountId;

    protected PersonalizationAuthCommand(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public void writePacket(DataOutputStream dos, boolean unknownClient, int accountType, int accountId) throws IOException {
        // Authentication command code
        dos.write(PC_AUTH);

        writeString(dos, this.login);
        writeString(dos, this.password);
    }

    public void processResponse(DataInputStream dis) throws PersonalizationClientException, IOException {
        byte respCode = dis.readByte();

        switch (respCode) {
            case RESPONSE_OK: {
                // Check response length
                int length = dis.available();

                // A success reply needs one type byte plus a four-byte id, so fewer than 5
                // remaining bytes is rejected before anything is read.
                if (length < 5) {
                    throw new PersonalizationClientException(
                            PersonalizationClientException.BAD_RESPONSE,
                            "Unexpected response length: " + (length + 4)
                    );
                }

                // Read type and id
                try {
                    this.accountType = dis.readByte();
                    this.accountId = dis.readInt();
                } catch (IOException e) {
                    throw new PersonalizationClientException(PersonalizationClientException.READ_FAILED, e);
                }

                break;
            }

            // Any status other than RESPONSE_OK is reported as BAD_RESPONSE along with the
            // received code.
            default: {
                // Unexpected response type
                throw new PersonalizationClientException(
                        PersonalizationClientException.BAD_RESPONSE,
                        "Unexpected response: " + respCode
                );
            }
        }
    }

    public int getAccountType() {
        return accountType;
    }

    public int getAccountId() {
        return accountId;
    }

    /**
     * Writes a two-byte length prefix that counts UTF-8 bytes, not characters, so "é" is sent as
     * length 2 followed by two bytes. A null string throws NullPointerException.
     */
    private void writeString(DataOutputStream dos, String str) throws IOException {
        byte[] b = str.getBytes("UTF-8");
        dos.writeShort(b.length);
        dos.write(b);
    }

}
