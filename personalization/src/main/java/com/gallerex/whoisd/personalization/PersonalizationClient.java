/*
 * Keeps one TCP connection to a personalization server and runs commands over it as
 * length-prefixed request/response packets. A client is set up by one of the constructors or by
 * init(Properties), either with an account type and id, with a login and password, or with neither
 * (an unknown client). connect() reads a two-byte server greeting and, for a login client, runs an
 * auth command whose reply supplies the account type and id. processPersonalizationCommand() turns
 * each command into bytes, then writes it and reads the reply while holding syncMonitor, and lets
 * the command parse that reply. An optional ConnectionController thread pings the server whenever
 * the client has been idle for the check interval.
 */
package com.gallerex.whoisd.personalization;

import com.gallerex.whoisd.personalization.commands.PersonalizationBatchCommand;
import com.gallerex.whoisd.personalization.commands.PersonalizationCommand;
import com.gallerex.whoisd.personalization.commands.PersonalizationDelCommand;
import com.gallerex.whoisd.personalization.commands.PersonalizationGetCommand;
import com.gallerex.whoisd.personalization.commands.PersonalizationIncCommand;
import com.gallerex.whoisd.personalization.commands.PersonalizationIncModCommand;
import com.gallerex.whoisd.personalization.commands.PersonalizationPingCommand;
import com.gallerex.whoisd.personalization.commands.PersonalizationSetCommand;
import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * This class provides base methods to access Personalization Service.
 */
public class PersonalizationClient
{
    private static final Category logger = Category.getInstance(PersonalizationClient.class);

    /**
     * Each key suffix is appended to a prefix, so with the default prefix the host is read from
     * "personalization.host" and the account id from "personalization.account.entity.id".
     */
    protected static final String PERSONALIZATION_HOST_KEY = ".host";
    protected static final String PERSONALIZATION_PORT_KEY = ".port";
    protected static final String PERSONALIZATION_TIMEOUT_KEY = ".timeout";
    protected static final String PERSONALIZATION_LOGIN_KEY = ".login";
    protected static final String PERSONALIZATION_PASSWORD_KEY = ".password";

    protected static final String PERSONALIZATION_ACCOUNT_TYPE_KEY = ".account.type";
    protected static final String PERSONALIZATION_ACCOUNT_ID_KEY = ".account.entity.id";

    private static final short CONNECT_RESPONSE_SERVER_BUSY = 0x5342; // being written in Big Endian.
    /**
     * connect() fails with CONNECT_FAILED on any greeting other than these two values.
     */
    private static final short CONNECT_RESPONSE_OK = 0x4F4B;

    private String host;
    private int port;
    /**
     * Seconds; connect() multiplies it by 1000 for the socket read timeout.
     */
    private int timeout;
    private String login;
    private String password;
    private int accountType; // 4 = SR; 3 = SP; 2 = OP.
    private int accountId;

    private Socket socket;
    private DataInputStream dis;
    private DataOutputStream dos;

    /**
     * Set only after a good greeting, so isConnected() stays false for a socket whose handshake
     * has not finished.
     */
    private boolean connected = false;
    private boolean shutdown = false;
    /**
     * Allows one reconnect attempt; a successful connect() clears it, so each good connection
     * earns one more retry.
     */
    private boolean reconnectTried = false;
    private boolean authRequired = false;
    /**
     * Passed to every writePacket call; stays true until an account is known from a constructor,
     * init() or the auth reply.
     */
    private boolean unknownClient = true;

    /**
     * Guards the socket streams so that one request and its response are never interleaved with
     * another thread's exchange or with the controller's ping.
     */
    private final Object syncMonitor = new Object();

    /**
     * Milliseconds timestamp of the last command, read by ConnectionController to decide when a
     * ping is due.
     */
    private long lastUsed = System.currentTimeMillis();
    private ConnectionController connectionController;
    private long connectionCheckInterval = 6000000; // one hundred minutes

    /**
     * Creates client for an unknown account.
     *
     * @param host server host address.
     * @param port server port.
     * @param timeout socket read timeout in seconds.
     */
    public PersonalizationClient(String host,
                                 int port,
                                 int timeout)
    {
        // accountType and accountId keep their default 0 and unknownClient stays true, so packets
        // are written as from an unknown client.
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public PersonalizationClient(String host,
                                 int port,
                                 int timeout,
                                 String login,
                                 String password)
    {
        // The account type and id stay unset here; connect() fills them from the server's reply to
        // the auth command.
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.login = login;
        this.password = password;
        this.authRequired = true;
    }

    /**
     * 
     * @param accountCode should be one of: "SP", "SR", "OP"
     * @param accountId account entity id, must be positive
     * @throws PersonalizationClientException if account type or account id is invalid
     */
    public PersonalizationClient(String host,
                                 int port,
                                 int timeout,
                                 String accountCode,
                                 int accountId)
            throws PersonalizationClientException
    {
        this.host = host;
        this.port = port;
        this.timeout = timeout;

        // Scope.INVALID marks "no match". The code is compared case-insensitively, so "sp" works
        // too. A null accountCode throws NullPointerException at toUpperCase().
        this.accountType = Scope.INVALID;
        if (accountCode.toUpperCase().equals("SR")) this.accountType = Scope.SERVICE;
        if (accountCode.toUpperCase().equals("SP")) this.accountType = Scope.PROVIDER;
        if (accountCode.toUpperCase().equals("OP")) this.accountType = Scope.OPERATOR;

        if (accountType == Scope.INVALID) throw new PersonalizationClientException("Invalid account type: " + accountCode);

        // Zero is rejected as well as negative ids.
        if (accountId <= 0) throw new PersonalizationClientException("Invalid account id: " + accountId);
        this.accountId = accountId;

        this.unknownClient = false;
    }

    /**
     * Initializes client from configuration using the default "personalization" prefix.
     *
     * @param config configuration with keys defined prior.
     * @throws PersonalizationClientException if configuration is invalid
     */
    public void init(Properties config)
            throws PersonalizationClientException
    {
        init(config, null);
    }

    /**
     * Initializes Personalization Client properties from configuration.
     *
     * @param config configuration with keys defined prior.
     * @param prefix key prefix, "personalization" if null.
     * @throws PersonalizationClientException if configuration is invalid
     */
    public void init(Properties config,
                     String prefix)
            throws PersonalizationClientException
    {
        // Reset on every init call, so a timeout given to a constructor is replaced by 60 unless
        // the timeout key supplies one.
        this.timeout = 60; // default

        if (prefix == null)
            prefix = "personalization";

        // A missing key and an empty value are treated alike: both reject the configuration.
        host = config.getProperty(prefix + PERSONALIZATION_HOST_KEY, "");
        if (host.length() == 0)
            throw new PersonalizationClientException(prefix + PERSONALIZATION_HOST_KEY + " must be specified to create PersonalizationClient");

        try
        {
            port = Integer.parseInt(config.getProperty(prefix + PERSONALIZATION_PORT_KEY));
        }
        catch (Exception e)
        {
            logger.error("Port number must be specified in properties", e);
        }

        try
        {
            // The fallback is the 60 set above, so a missing key gives 60; a non-numeric value
            // leaves timeout at 60 and is only logged.
            timeout = Integer.parseInt(config.getProperty(prefix + PERSONALIZATION_TIMEOUT_KEY, Integer.toString(timeout)));
        }
        catch (NumberFormatException e)
        {
            logger.error("Timeout specified in properties has bad format for integer. Using default: " + timeout, e);
        }

        login = config.getProperty(prefix + PERSONALIZATION_LOGIN_KEY, "");
        // No login means no auth command; the account then comes from the account type and id
        // keys, or the client stays unknown.
        if (login.length() == 0)
        {
            authRequired = false;

            String accountCode = config.getProperty(prefix + PERSONALIZATION_ACCOUNT_TYPE_KEY, "");
            if (accountCode.length() == 0)
            {
                unknownClient = true;
            }
            else
            {
                // Uses the same case-insensitive code mapping as the account constructor.
                accountType = Scope.INVALID;
                if (accountCode.toUpperCase().equals("SR")) accountType = Scope.SERVICE;
                if (accountCode.toUpperCase().equals("SP")) accountType = Scope.PROVIDER;
                if (accountCode.toUpperCase().equals("OP")) accountType = Scope.OPERATOR;
                if (accountType == Scope.INVALID) throw new PersonalizationClientException("Invalid " + prefix + PERSONALIZATION_ACCOUNT_TYPE_KEY + " in properties file: " + accountCode);

                try
                {
                    // A missing id parses the empty string, which throws NumberFormatException and
                    // so becomes a configuration error.
                    accountId = Integer.parseInt(config.getProperty(prefix + PERSONALIZATION_ACCOUNT_ID_KEY, ""));
                }
                catch (NumberFormatException e)
                {
                    throw new PersonalizationClientException(prefix + PERSONALIZATION_ACCOUNT_ID_KEY + " must be specified as integer in properties.");
                }

                unknownClient = false;
            }
        }
        else
        {
            // A login without a password is rejected; with both present the account is learned at
            // connect time.
            password = config.getProperty(prefix + PERSONALIZATION_PASSWORD_KEY, "");
            if (password.length() == 0)
                throw new PersonalizationClientException(prefix + PERSONALIZATION_PASSWORD_KEY + " must be specified with " + prefix + PERSONALIZATION_LOGIN_KEY + " in properties");

            authRequired = true;
        }
    }

    public boolean isConnected()
    {
        // All four checks must hold; the connected flag adds the handshake result to the socket's
        // own state.
        return socket != null && !socket.isClosed() && socket.isConnected() && connected;
    }

    public boolean connect() throws PersonalizationClientException
    {
        // An existing connection is reused; after shutdown() this returns false, which callers
        // turn into CONNECT_FAILED.
        if (isConnected()) return true;
        if (shutdown) return false;

        try
        {
            socket = new Socket();
            // This is the read timeout, applied to the greeting and to every later response; for
            // example 60 becomes 60000 ms. A value of 0 means reads wait without limit.
            socket.setSoTimeout(timeout * 1000);

            SocketAddress addr = new InetSocketAddress(host, port);
            socket.connect(addr);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);

            dis = new DataInputStream(socket.getInputStream());
            dos = new DataOutputStream(socket.getOutputStream());

            // Initial handshake
            short resp;
            // The greeting is read under the same lock as normal responses so it cannot be mixed
            // with another thread's read.
            synchronized (syncMonitor)
            {
                resp = dis.readShort();
            }

            // A busy server gets its own error code so callers can tell it apart from a general
            // connect failure.
            if (resp == CONNECT_RESPONSE_SERVER_BUSY)
                throw new PersonalizationClientException(PersonalizationClientException.SERVER_BUSY);

            if (resp != CONNECT_RESPONSE_OK)
                throw new PersonalizationClientException(PersonalizationClientException.CONNECT_FAILED);

            logger.debug("Connected to " + host + ":" + port);
            reconnectTried = false;
            // The flag must be true before the auth command runs, because
            // processPersonalizationCommand and sendPacket would otherwise see no connection and
            // call connect() again.
            connected = true;

            if (authRequired)
            {
                // Auth goes through the normal command path; its reply carries the account type
                // and id used by every later packet.
                PersonalizationAuthCommand authCommand = new PersonalizationAuthCommand(login, password);
                processPersonalizationCommand(authCommand);

                accountType = authCommand.getAccountType();
                if (accountType != Scope.SERVICE && accountType != Scope.PROVIDER && accountType != Scope.OPERATOR)
                    throw new PersonalizationClientException("Invalid account type.");

                accountId = authCommand.getAccountId();

                if (logger.isDebugEnabled())
                    logger.debug("Client authorized. Account type = " + accountType + ", account id = " + accountId);

                // From here on packets are written with the account returned by the server.
                unknownClient = false;
            }

            return true;
        }
        catch (PersonalizationClientException e)
        {
            // A busy or unknown greeting, or a refused login, closes the new socket, so the
            // client is not left connected as an unknown client.
            disconnect();
            throw e;
        }
        catch (UnknownHostException e)
        {
            // UnknownHostException is a subclass of IOException, so it must be caught first to get
            // its own message.
            disconnect();
            throw new PersonalizationClientException(PersonalizationClientException.CONNECT_FAILED, "Host '" + host + "' is unknown.", e);
        }
        catch (IOException e)
        {
            disconnect();
            throw new PersonalizationClientException(PersonalizationClientException.CONNECT_FAILED, e);
        }
    }

    protected void disconnect()
    {
        // Waits for any exchange in progress on another thread, since that thread holds the same
        // monitor.
        synchronized (syncMonitor)
        {
            logger.debug("Disconnecting from server");

            try
            {
                if (socket != null)
                {
                    // A failure to close is only logged; the state below is still cleared.
                    socket.close();
                    logger.debug("Disconnected");
                }
            }
            catch (IOException e)
            {
                logger.warn("I/O Error at socket close: " + e, e);
            }

            // With the socket and streams cleared, the next send sees no connection and connects
            // again.
            connected = false;
            socket = null;
            dis = null;
            dos = null;
        }
    }

    protected boolean reconnect() throws PersonalizationClientException
    {
        // Only one attempt is made; if connect() throws, the flag stays set and later calls return
        // false until some other connect() succeeds.
        if (!reconnectTried)
        {
            reconnectTried = true;
            logger.debug("Trying to reconnect");
            return connect();
        }

        return false;
    }

    /**
     * Shut down this instance of the Client.
     */
    protected void shutdown()
    {
        // The flag is set before disconnecting, and nothing here clears it, so this instance can
        // never connect again. Its connection control stops with it.
        shutdown = true;
        setConnectionControlEnabled(false);
        disconnect();
    }

    public void close() throws PersonalizationClientException
    {
        shutdown();
    }

    public void processPersonalizationCommand(PersonalizationCommand command)
        throws PersonalizationClientException
    {
        // Recorded before sending, so the idle timer resets even when the command fails.
        lastUsed = System.currentTimeMillis();

        // A login client learns its account from the server's auth reply, so it connects before
        // the packet is written with that account.
        if (authRequired && !isConnected() && !connect())
            throw new PersonalizationClientException(PersonalizationClientException.CONNECT_FAILED);

        // Write request to the output stream

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // This local stream shadows the dos field; write() sends to the field, the socket stream.
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            // For an unknown client the account values passed here are still the defaults.
            command.writePacket(dos, unknownClient, accountType, accountId);
        }
        catch (IOException e)
        {
            throw new PersonalizationClientException(PersonalizationClientException.SEND_FAILED, e);
        }
        finally
        {
            try
            {
                dos.close();
            }
            catch (IOException e)
            {
                throw new PersonalizationClientException(PersonalizationClientException.SEND_FAILED, e);
            }
        }

        // Send request and read response

        byte[] resp;
        // Send and receive happen under one lock, so the response read belongs to this request
        // even with several threads sharing the client.
        synchronized (syncMonitor)
        {
            // For a client without login this is where the connection is first opened.
            sendPacket(baos);
            resp = getPacket();
        }

        // Process response

        ByteArrayInputStream bais = new ByteArrayInputStream(resp);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            try
            {
                // The command stores what it reads; the calling methods then take results from it
                // through its getters.
                command.processResponse(dis);
            }
            catch (IOException e)
            {
                throw new PersonalizationClientException(PersonalizationClientException.READ_FAILED, e);
            }
            finally
            {
                // Closing the in-memory stream can only fail through the IOException path, which
                // the outer catch turns into READ_FAILED as well.
                dis.close();
            }
        }
        catch (IOException e1)
        {
            throw new PersonalizationClientException(PersonalizationClientException.READ_FAILED, e1);
        }
    }

    /**
     * Each setProperty overload builds a set command from its arguments and runs it through
     * processPersonalizationCommand; nothing is returned, so failure shows only as an exception.
     */
    public void setProperty(int scope, int keyObject, Property prop)
        throws PersonalizationClientException
    {
        PersonalizationCommand command = new PersonalizationSetCommand(scope, keyObject, prop);
        processPersonalizationCommand(command);
    }

    public void setProperty(int scope, int keyObject, Property prop, boolean global)
        throws PersonalizationClientException
    {
        PersonalizationCommand command = new PersonalizationSetCommand(scope, keyObject, prop, global);
        processPersonalizationCommand(command);
    }

    public void setProperty(int scope, int keyObject, Property prop, int associatedType, int associatedId)
        throws PersonalizationClientException
    {
        PersonalizationCommand command = new PersonalizationSetCommand(scope, keyObject, prop, associatedType, associatedId);
        processPersonalizationCommand(command);
    }

    public void setProperty(String scope, Property prop)
            throws PersonalizationClientException
    {
        PersonalizationCommand command = new PersonalizationSetCommand(scope, prop);
        processPersonalizationCommand(command);
    }

    public void setProperty(String scope, Property prop, boolean global)
            throws PersonalizationClientException
    {
        PersonalizationCommand command = new PersonalizationSetCommand(scope, prop, global);
        processPersonalizationCommand(command);
    }

    public void setProperty(String scope, Property prop, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        PersonalizationCommand command = new PersonalizationSetCommand(scope, prop, associatedType, associatedId);
        processPersonalizationCommand(command);
    }

    /**
     * The whole list goes in one batch command, so it costs one packet and one round trip.
     */
    public void batchCommands(List commands)
            throws PersonalizationClientException
    {
        PersonalizationCommand command = new PersonalizationBatchCommand(commands);
        processPersonalizationCommand(command);
    }

    /**
     * Each getProperty overload runs a get command and returns the Property that the command read
     * from the response.
     */
    public Property getProperty(int scope, int keyObject, String propName)
        throws PersonalizationClientException
    {
        PersonalizationGetCommand command = new PersonalizationGetCommand(scope, keyObject, propName);
        processPersonalizationCommand(command);
        return command.getProperty();
    }

    public Property getProperty(int scope, int keyObject, String propName, boolean global)
        throws PersonalizationClientException
    {
        PersonalizationGetCommand command = new PersonalizationGetCommand(scope, keyObject, propName, global);
        processPersonalizationCommand(command);
        return command.getProperty();
    }

    public Property getProperty(int scope, int keyObject, String propName, int associatedType, int associatedId)
        throws PersonalizationClientException
    {
        PersonalizationGetCommand command = new PersonalizationGetCommand(scope, keyObject, propName, associatedType, associatedId);
        processPersonalizationCommand(command);
        return command.getProperty();
    }

    public Property getProperty(String scope, String propName)
            throws PersonalizationClientException
    {
        PersonalizationGetCommand command = new PersonalizationGetCommand(scope, propName);
        processPersonalizationCommand(command);
        return command.getProperty();
    }

    public Property getProperty(String scope, String propName, boolean global)
            throws PersonalizationClientException
    {
        PersonalizationGetCommand command = new PersonalizationGetCommand(scope, propName, global);
        processPersonalizationCommand(command);
        return command.getProperty();
    }

    public Property getProperty(String scope, String propName, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        PersonalizationGetCommand command = new PersonalizationGetCommand(scope, propName, associatedType, associatedId);
        processPersonalizationCommand(command);
        return command.getProperty();
    }

    /**
     * Each deleteProperty overload returns the success flag the delete command read from the
     * response.
     */
    public boolean deleteProperty(int scope, int keyObject, String propName)
        throws PersonalizationClientException
    {
        PersonalizationDelCommand command = new PersonalizationDelCommand(scope, keyObject, propName);
        processPersonalizationCommand(command);
        return command.isSuccessful();
    }

    public boolean deleteProperty(int scope, int keyObject, String propName, boolean global)
        throws PersonalizationClientException
    {
        PersonalizationDelCommand command = new PersonalizationDelCommand(scope, keyObject, propName, global);
        processPersonalizationCommand(command);
        return command.isSuccessful();
    }

    public boolean deleteProperty(int scope, int keyObject, String propName, int associatedType, int associatedId)
        throws PersonalizationClientException
    {
        PersonalizationDelCommand command = new PersonalizationDelCommand(scope, keyObject, propName, associatedType, associatedId);
        processPersonalizationCommand(command);
        return command.isSuccessful();
    }

    public boolean deleteProperty(String scope, String propName)
            throws PersonalizationClientException
    {
        PersonalizationDelCommand command = new PersonalizationDelCommand(scope, propName);
        processPersonalizationCommand(command);
        return command.isSuccessful();
    }

    public boolean deleteProperty(String scope, String propName, boolean global)
            throws PersonalizationClientException
    {
        PersonalizationDelCommand command = new PersonalizationDelCommand(scope, propName, global);
        processPersonalizationCommand(command);
        return command.isSuccessful();
    }

    public boolean deleteProperty(String scope, String propName, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        PersonalizationDelCommand command = new PersonalizationDelCommand(scope, propName, associatedType, associatedId);
        processPersonalizationCommand(command);
        return command.isSuccessful();
    }

    /**
     * Each incProperty overload runs an increment command and returns nothing.
     */
    public void incProperty(int scope, int keyObject, Property prop)
        throws PersonalizationClientException
    {
        PersonalizationCommand command = new PersonalizationIncCommand(scope, keyObject, prop);
        processPersonalizationCommand(command);
    }

    public void incProperty(int scope, int keyObject, Property prop, boolean global)
        throws PersonalizationClientException
    {
        PersonalizationCommand command = new PersonalizationIncCommand(scope, keyObject, prop, global);
        processPersonalizationCommand(command);
    }

    public void incProperty(int scope, int keyObject, Property prop, int associatedType, int associatedId)
        throws PersonalizationClientException
    {
        PersonalizationCommand command = new PersonalizationIncCommand(scope, keyObject, prop, associatedType, associatedId);
        processPersonalizationCommand(command);
    }

    public void incProperty(String scope, Property prop)
            throws PersonalizationClientException
    {
        PersonalizationCommand command = new PersonalizationIncCommand(scope, prop);
        processPersonalizationCommand(command);
    }

    public void incProperty(String scope, Property prop, boolean global)
            throws PersonalizationClientException
    {
        PersonalizationCommand command = new PersonalizationIncCommand(scope, prop, global);
        processPersonalizationCommand(command);
    }

    public void incProperty(String scope, Property prop, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        PersonalizationCommand command = new PersonalizationIncCommand(scope, prop, associatedType, associatedId);
        processPersonalizationCommand(command);
    }

    /**
     * Each incModProperty overload returns the integer result the command read from the response.
     */
    public int incModProperty(int scope, int keyObject, Property prop, int mod)
        throws PersonalizationClientException
    {
        PersonalizationIncModCommand command = new PersonalizationIncModCommand(scope, keyObject, prop, mod);
        processPersonalizationCommand(command);
        return command.getResult();
    }

    public int incModProperty(int scope, int keyObject, Property prop, int mod, boolean global)
        throws PersonalizationClientException
    {
        PersonalizationIncModCommand command = new PersonalizationIncModCommand(scope, keyObject, prop, mod, global);
        processPersonalizationCommand(command);
        return command.getResult();
    }

    public int incModProperty(int scope, int keyObject, Property prop, int mod, int associatedType, int associatedId)
        throws PersonalizationClientException
    {
        PersonalizationIncModCommand command = new PersonalizationIncModCommand(scope, keyObject, prop, mod, associatedType, associatedId);
        processPersonalizationCommand(command);
        return command.getResult();
    }

    public int incModProperty(String scope, Property prop, int mod)
            throws PersonalizationClientException
    {
        PersonalizationIncModCommand command = new PersonalizationIncModCommand(scope, prop, mod);
        processPersonalizationCommand(command);
        return command.getResult();
    }

    public int incModProperty(String scope, Property prop, int mod, boolean global)
            throws PersonalizationClientException
    {
        PersonalizationIncModCommand command = new PersonalizationIncModCommand(scope, prop, mod, global);
        processPersonalizationCommand(command);
        return command.getResult();
    }

    public int incModProperty(String scope, Property prop, int mod, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        PersonalizationIncModCommand command = new PersonalizationIncModCommand(scope, prop, mod, associatedType, associatedId);
        processPersonalizationCommand(command);
        return command.getResult();
    }

    /**
     * Returns true whenever it returns; a dead connection shows up as an exception from the ping.
     */
    public boolean checkConnection() throws PersonalizationClientException
    {
        if (logger.isDebugEnabled()) logger.debug("Send PING command");
        PersonalizationCommand command = new PersonalizationPingCommand();
        processPersonalizationCommand(command);
        if (logger.isDebugEnabled()) logger.debug("Connection alive");
        return true;
    }

    /**
     * Milliseconds since the epoch, as set at the start of processPersonalizationCommand.
     */
    protected long getLastUsed()
    {
        return lastUsed;
    }

    public void setConnectionControlEnabled(boolean enabled)
    {
        // A controller is a thread, which starts only once, so enabling makes a new one, using
        // the current interval, when none is started. setConnectionCheckInterval() keeps its copy
        // in step afterwards.
        if (connectionController == null && enabled == false) return;
        if (enabled && (connectionController == null || !connectionController.isStarted()))
            connectionController = new ConnectionController(connectionCheckInterval);

        // Nothing happens when the controller is already in the requested state. Example: enable,
        // disable, enable again; the last call finds the old controller stopped, builds a new one
        // and starts it.
        if (connectionController.isStarted() == enabled) return;

        if (enabled)
            connectionController.startService();
        else
            connectionController.stopService();
    }

    /**
     * False when no controller has been created or the last one was stopped.
     */
    public boolean getConnectionControlEnabled()
    {
        if (connectionController == null) return false;
        return connectionController.isStarted();
    }

    public long getConnectionCheckInterval()
    {
        return connectionCheckInterval;
    }

    public void setConnectionCheckInterval(long connectionCheckInterval)
    {
        this.connectionCheckInterval = connectionCheckInterval;
        // The running controller picks the new value up at its next wait; a wait already in
        // progress uses the old one.
        if (connectionController != null)
            connectionController.checkInterval = connectionCheckInterval;
    }

    private void sendPacket(ByteArrayOutputStream baos)
            throws PersonalizationClientException
    {
        // Connects lazily; connect() returns false only after shutdown().
        if (!isConnected() && !connect())
            throw new PersonalizationClientException(PersonalizationClientException.CONNECT_FAILED);

        try
        {
            write(baos);
        }
        catch (IOException e)
        {
            // After a failed write the connection is dropped and reopened once, and the same bytes
            // are sent again, since baos still holds them.
            disconnect();

            // No retry is left, either because one was already used or because the client was shut
            // down.
            if (!reconnect())
                throw new PersonalizationClientException(PersonalizationClientException.SERVER_ERROR, e);

            try
            {
                write(baos);
            }
            catch (IOException e1)
            {
                throw new PersonalizationClientException(PersonalizationClientException.SERVER_ERROR, e1);
            }
        }
    }

    private void write(ByteArrayOutputStream baos) throws IOException
    {
        // The length prefix counts its own 4 bytes. Example: a 10-byte body is sent as the int 14
        // (big-endian) followed by the 10 bytes.
        dos.writeInt(baos.size() + 4);
        dos.write(baos.toByteArray());
        // Flushing pushes the whole packet out before the caller starts reading the response.
        dos.flush();
    }

    private byte[] getPacket()
            throws PersonalizationClientException
    {
        try
        {
            // The length read includes its own 4 bytes, so 14 means a 10-byte body follows; values
            // under 4 cannot be valid.
            final int length = dis.readInt();
            if (length < 4)
                throw new IOException("Invalid packet length: " + length);
            return readBody(length - 4);
        }
        catch (IOException e)
        {
            // A read failure, a read timeout included, drops the connection without a retry, so
            // the next command starts on a fresh connection.
            disconnect();
            throw new PersonalizationClientException(PersonalizationClientException.SERVER_ERROR, e);
        }
    }

    private byte[] readBody(int size) throws IOException
    {
        // The chunk is at most 8192 bytes and the output grows only with bytes actually received,
        // not with the length field. A size of 0 gives an empty chunk, skips the loop and returns
        // an empty array.
        byte[] chunk = new byte[Math.min(size, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = size;
        while (remaining > 0)
        {
            // read() may return fewer bytes than asked, so the loop continues until remaining
            // reaches 0; for example 20000 bytes take at least three reads of 8192, 8192 and 3616.
            int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
            // A stream that ends before the full body arrives fails the read, and getPacket
            // disconnects.
            if (n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    protected static String bytesDebugString(byte[] bytes)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking gives the unsigned value, so the byte -1 prints as 255; the bytes {-1, 10}
            // give "255 10 " with a trailing space, and an empty array gives "".
            final int b = bytes[i] & 0xFF;
            sb.append(b);
            sb.append(" ");
        }

        return sb.toString();
    }

    /**
     * An inner class, so its loop reads the enclosing client's lastUsed and calls its
     * checkConnection() and disconnect().
     */
    class ConnectionController extends Thread
    {
        /**
         * Milliseconds; it serves both as the idle threshold and as the length of each wait.
         */
        long checkInterval;
        boolean started = false;

        public ConnectionController(long checkInterval)
        {
            this.checkInterval = checkInterval;
        }

        /**
         * A Thread can be started only once, so a second call on the same controller throws
         * IllegalThreadStateException; setConnectionControlEnabled therefore makes a new
         * controller each time it enables.
         */
        public synchronized void startService()
        {
            started = true;
            start();
        }

        public synchronized void stopService()
        {
            // notify() wakes the wait in run(), so the loop sees the cleared flag at once instead
            // of after a full interval.
            started = false;
            notify();
        }

        public boolean isStarted()
        {
            return started;
        }

        public void run()
        {
            while (started)
            {
                try
                {
                    // Example: with the default 6000000 ms interval and the last command 7000000
                    // ms ago, a ping is sent; the ping itself updates lastUsed, so the next one is
                    // due a full interval later.
                    if (System.currentTimeMillis() - lastUsed >= checkInterval)
                    {
                        // Holding the monitor for the whole check keeps other threads' exchanges
                        // out until the ping and its reply are done; the inner lock in
                        // processPersonalizationCommand is reentrant.
                        synchronized (syncMonitor)
                        {
                            try
                            {
                                checkConnection();
                            }
                            catch (PersonalizationClientException e)
                            {
                                // After a failed check the connection is closed, and the next
                                // command reconnects lazily.
                                disconnect();
                                logger.error("Error at connection check, connection closed", e);
                            }
                        }
                    }

                    // Sleep
                    synchronized (this)
                    {
                        // The timed wait returns early when stopService() notifies; an interval of
                        // 0 makes it wait until notified.
                        wait(checkInterval);
                    }
                }
                catch (Throwable e)
                {
                    // Any error, an interrupt included, is logged and the loop continues while the
                    // started flag is set.
                    logger.error(e);
                }
            }
        }
    }

}
