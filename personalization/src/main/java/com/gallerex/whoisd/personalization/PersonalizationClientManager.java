/*
 * Reads a properties resource or a Properties object once into a process-wide singleton and turns
 * it into named connection settings and named client pools. Keys that begin with "connection." are
 * grouped by the name after that prefix into ConnectionData entries, and keys that begin with
 * "pool." into PoolData entries. All connections are built before any pool, because each pool
 * copies its host, port, timeout and credentials from the connection it names. Callers then get a
 * new PersonalizationClient by connection name, or take one from a PersonalizationClientPool by
 * pool name, and shutdown stops every prepared pool.
 */
package com.gallerex.whoisd.personalization;

import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * @description Personalization Client Manager.
 */
public class PersonalizationClientManager {
    private static Category logger = Category.getInstance( PersonalizationClientManager.class);

    /**
     * Resource name that the no-argument getInstance looks up on the class path.
     */
    private static final String defaultConfiguration = "personalization.manager.properties";

    /**
     * Key prefixes that decide whether a property belongs to a connection or a pool; the text
     * between the prefix and the next dot is the entry name.
     */
    private static final String connectionPrefix = "connection.";
    private static final String poolPrefix = "pool.";

    /**
     * Kept because ConnectionData reads port, timeout and account entity ID through this field
     * rather than through its argument, so init(Properties) must assign it before it builds any
     * ConnectionData.
     */
    private Properties config = null;

    /**
     * Maps from entry name to ConnectionData and from entry name to PoolData. Only entries built
     * without error are stored, so lookups return null for names that were configured but failed.
     */
    private Map connections = new HashMap();
    private Map pools = new HashMap();

    private static PersonalizationClientManager instance = null;

    /**
     * Private so that instances come only from getInstance, which runs init before it publishes
     * the object.
     */
    private PersonalizationClientManager() {
    }

    public static synchronized PersonalizationClientManager getInstance(String configurationFileName)
        throws PersonalizationClientException {
        // Only the first call that succeeds builds the manager. Every later call returns that same
        // instance and ignores the file name or Properties it is given.
        if (instance == null) {
            // The manager is built and initialised in a local variable and assigned to instance
            // only after init returns. A failed load therefore leaves instance null, and a later
            // call can try again.
            PersonalizationClientManager manager = new PersonalizationClientManager();
            try {
                manager.init(configurationFileName);
            } catch (IllegalArgumentException e) {
                // init reports bad input as an unchecked IllegalArgumentException; callers receive
                // it as a checked PersonalizationClientException with the same message.
                throw new PersonalizationClientException(e.getMessage());
            }
            instance = manager;
        }
        return instance;
    }

    /**
     * Follows the same first-call-wins rule as the file-name variant, but uses the given
     * Properties directly and reads no resource.
     */
    public static synchronized PersonalizationClientManager getInstance(Properties config)
            throws PersonalizationClientException {
        if (instance == null) {
            PersonalizationClientManager manager = new PersonalizationClientManager();
            try {
                manager.init(config);
            } catch (IllegalArgumentException e) {
                throw new PersonalizationClientException(e.getMessage());
            }
            instance = manager;
        }
        return instance;
    }

    public static PersonalizationClientManager getInstance()
        throws PersonalizationClientException {
        // Not synchronized itself; the lock is taken in the String variant it delegates to, which
        // loads the default resource.
        return PersonalizationClientManager.getInstance(PersonalizationClientManager.defaultConfiguration);
    }

    private void init(String configFileName) throws IllegalArgumentException {
        // A null or all-blank name is rejected before any class path lookup is made.
        if (configFileName == null || configFileName.trim().length() == 0) {
            throw new IllegalArgumentException("Could not load configuration from NULL.");
        }

        Properties config = new Properties();
        // The name is resolved by this class's class loader, so it is a class path resource name,
        // not a file system path. try-with-resources closes the stream whether or not load
        // succeeds.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(configFileName)) {
            if (in == null) {
                // getResourceAsStream returns null for a missing resource. Throwing
                // FileNotFoundException sends that case into the same IOException handler as read
                // errors, which logs it and rethrows it as IllegalArgumentException.
                throw new FileNotFoundException(configFileName);
            }
            config.load(in);
        } catch (IOException e) {
            logger.error("Could not load "+configFileName+" configuration file.", e);
            throw new IllegalArgumentException("Could not load "+configFileName+" configuration file: "+e.getMessage());
        }

        init(config);
    }

    private void init(Properties config) throws IllegalArgumentException {
        if (config == null) {
            throw new IllegalArgumentException("Could not load configuration from NULL.");
        }

        this.config = config;

        List connectionNames = new LinkedList();
        List poolNames = new LinkedList();
        
        // Each key is scanned to collect the distinct entry names. For
        // connection.main.personalization.host the search for the next dot starts one character
        // past the prefix, so the name is "main" and is always at least one character long. The
        // indexOf check keeps each name only once.
        Enumeration e = this.config.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            if (key.startsWith(PersonalizationClientManager.connectionPrefix)) {
                String name = key.substring(PersonalizationClientManager.connectionPrefix.length(),
                        key.indexOf(".", PersonalizationClientManager.connectionPrefix.length()+1));
                if (connectionNames.indexOf(name) == -1) {
                    connectionNames.add(name);
                }
            } else if (key.startsWith(PersonalizationClientManager.poolPrefix)) {
                String name = key.substring(PersonalizationClientManager.poolPrefix.length(),
                        key.indexOf(".", PersonalizationClientManager.poolPrefix.length()+1));
                if (poolNames.indexOf(name) == -1) {
                    poolNames.add(name);
                }
            }
        }

        // Connections are all prepared first because PoolData looks up its connection in
        // connections. A connection that throws is logged as a warning and left out, and any pool
        // that names it then fails in turn.
        for (Iterator i = connectionNames.iterator(); i.hasNext(); ) {
            String name = (String)i.next();
            if (logger.isInfoEnabled()) logger.info("Preparing "+name+" connection ...");
            try {
                ConnectionData cd = new ConnectionData(name, config);
                connections.put(name, cd);
                if (logger.isInfoEnabled()) logger.info("Prepared "+cd.toString());
            } catch (Exception e1) {
                logger.warn("Could not prepare connection "+name, e1);
            }
        }

        // Any exception from a pool, including a PersonalizationClientException from the
        // PersonalizationClientPool it creates, is logged and that pool is skipped. Initialisation
        // still completes and the manager is returned.
        for (Iterator i = poolNames.iterator(); i.hasNext(); ) {
            String name = (String)i.next();
            if (logger.isInfoEnabled()) logger.info("Preparing "+name+" data port ...");
            try {
                PoolData pd = new PoolData(name, config);
                pools.put(name, pd);
                if (logger.isInfoEnabled()) logger.info("Prepared "+pd.toString());
            } catch (Exception e1) {
                logger.warn("Could not prepare pool. "+name, e1);
            }
        }

        if (logger.isInfoEnabled()) logger.info("PersonalizationClientManager initialized.");
    }

    /**
     * Returns null for an unknown name. PoolData uses it to check that its connection exists and
     * to copy that connection's settings.
     */
    protected ConnectionData getConnectionData(String connectionName) {
        return (ConnectionData)connections.get(connectionName);
    }

    /**
     * True only for connections that were prepared without error.
     */
    public boolean hasConnection(String connectionName) {
        if (connectionName == null) return false;

        return connections.get(connectionName) != null;
    }

    /**
     * True only for pools whose PersonalizationClientPool was created without error.
     */
    public boolean hasPool(String name) {
        if (name == null) return false;

        return pools.get(name) != null;
    }

    /**
     * A null name yields null rather than an exception, while an unknown name throws. Each call
     * goes through ConnectionData.getClient, which constructs a new PersonalizationClient every
     * time.
     */
    public PersonalizationClient getClient(String connectionName) throws PersonalizationClientException {
        if (connectionName == null) return null;

        if (connections.get(connectionName) == null) {
            throw new PersonalizationClientException("Connection \""+connectionName+"\" not found.");
        }

        return ((ConnectionData)connections.get(connectionName)).getClient();
    }

    /**
     * A null name yields null and an unknown name throws. Otherwise the client comes from the
     * named pool's PersonalizationClientPool.getClient.
     */
    public PersonalizationClient getClientFromPool(String name) throws PersonalizationClientException {
        if (name == null) return null;

        if (pools.get(name) == null) {
            throw new PersonalizationClientException("Pool \""+name+"\" not found.");
        }

        return ((PoolData)pools.get(name)).getConnection();
    }

    /**
     * The check is made on the static singleton, not on this object. Each prepared pool is shut
     * down in turn. Connections hold only settings, so they need no shutdown. The maps and the
     * singleton reference are left as they are.
     */
    public void shutdown() throws PersonalizationClientException {
        if (instance == null) {
            throw new PersonalizationClientException("Can't shutdown NULL PersonalizationClientManager instance !");
        }

        Iterator i = pools.keySet().iterator();
        while (i.hasNext()) {
            PoolData pd = (PoolData)pools.get(i.next());
            pd.shutdown();
        }
    }

    /**
     * Validates one group of pool.<name>.* settings and merges it with the named connection's
     * settings into a new Properties keyed <name>.personalization.*. It then creates one
     * PersonalizationClientPool from that Properties.
     */
    class PoolData {

        private static final String connectionSuffix = ".connection";
        private static final String sizeSuffix = ".size";
        private static final String checkSuffix = ".get.connection.check";
        private static final String fillFactorSuffix = ".fill.factor";

        private static final String suffix = ".personalization";
        private static final String hostSuffix = ".host";
        private static final String portSuffix = ".port";
        private static final String timeoutSuffix = ".timeout";

        private static final String loginSuffix = ".login";
        private static final String passwordSuffix = ".password";

        private static final String accountTypeSuffix = ".account.type";
        private static final String accountEntityIDSuffix = ".account.entity.id";

        private static final String maxSizeSuffix = ".max.connections";
        private static final String minSizeSuffix = ".min.connections";
        private static final String idleSuffix = ".max.idle.time";
        private static final String shutdownSuffix = ".max.shutdown.time";
        private static final String loginTimeoutSuffix = ".max.client.connect.time";
        private static final String checkConnectionsSuffix = ".check.connections";
        private static final String checkIntervalSuffix = ".pool.controller.interval";

        private String name = null;

        private String connectionName = null;

        private int size = 5;
        private boolean check = true;
        private float fillFactor = 0;

        /**
         * Derived from size and fillFactor in init; -1 only until init sets it.
         */
        private int minSize = -1;
        /**
         * The timeouts stay at -1 when they are not configured. Values of zero or below are left
         * out of the pool configuration, while checkInterval falls back to 5000.
         */
        private long idleTimeout = -1;
        private long shutdownTimeout = -1;
        private long loginTimeout = -1;
        private long checkInterval = 5000;

        private Properties config = null;

        private PersonalizationClientPool pool = null;

        /**
         * The name is stored before config is checked so that the error message for a null config
         * can include it.
         */
        protected PoolData(String name, Properties config)
            throws IllegalArgumentException, PersonalizationClientException {
            if (name == null || name.trim().length() == 0) {
                throw new IllegalArgumentException("Could not get pool configuration by NULL name.");
            }

            this.name = name;

            if (config == null) {
                throw new IllegalArgumentException("Could not get pool \""+getName()+
                        "\" configuration from NULL.");
            }

            init(config);
        }

        private void init(Properties config) throws IllegalArgumentException, PersonalizationClientException {
            // pool.<name>.connection must name a connection that is already in connections;
            // otherwise the pool is rejected.
            this.connectionName = config.getProperty(PersonalizationClientManager.poolPrefix+
                    getName()+connectionSuffix);
            if (this.connectionName == null || getConnectionName().length() == 0 ||
                PersonalizationClientManager.this.getConnectionData(getConnectionName()) == null) {
                throw new IllegalArgumentException("Could not prepare pool \""+getName()+
                        "\" with NULL connection.");
            }
            
            // pool.<name>.size is required and must parse as an int.
            if (config.getProperty(PersonalizationClientManager.poolPrefix+
                    getName()+sizeSuffix) == null ||
                    config.getProperty(PersonalizationClientManager.poolPrefix+
                            getName()+sizeSuffix).length() == 0) {
                throw new IllegalArgumentException("Could not prepare pool \""+getName()+
                        "\" with NULL size.");
            }
            try {
                this.size = Integer.parseInt(config.getProperty(PersonalizationClientManager.poolPrefix+
                        getName()+sizeSuffix));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Could not prepare pool \""+getName()+
                        "\". Invalid size: "+config.getProperty(PersonalizationClientManager.poolPrefix+
                            getName()+sizeSuffix));
            }
            
            // pool.<name>.get.connection.check is required. After trimming, "1", "yes" or "true"
            // in any letter case gives true, and any other value, such as "0" or "no", gives
            // false.
            if (config.getProperty(PersonalizationClientManager.poolPrefix+
                    getName()+checkSuffix) == null ||
                    config.getProperty(PersonalizationClientManager.poolPrefix+
                            getName()+checkSuffix).length() == 0) {
                throw new IllegalArgumentException("Could not prepare pool \""+getName()+
                        "\" with NULL get connection check.");
            }
            this.check = (config.getProperty(PersonalizationClientManager.poolPrefix+
                getName()+checkSuffix).trim().equalsIgnoreCase("1") ||
                config.getProperty(PersonalizationClientManager.poolPrefix+
                    getName()+checkSuffix).trim().equalsIgnoreCase("yes") ||
                config.getProperty(PersonalizationClientManager.poolPrefix+
                    getName()+checkSuffix).trim().equalsIgnoreCase("true")
                );
            
            // pool.<name>.fill.factor is required and must parse as a float between 0 and 1
            // inclusive.
            if (config.getProperty(PersonalizationClientManager.poolPrefix+
                    getName()+fillFactorSuffix) == null ||
                    config.getProperty(PersonalizationClientManager.poolPrefix+
                            getName()+fillFactorSuffix).length() == 0) {
                throw new IllegalArgumentException("Could not prepare pool \""+getName()+
                        "\" with NULL fill factor.");
            }
            try {
                this.fillFactor = Float.parseFloat(config.getProperty(PersonalizationClientManager.poolPrefix+
                    getName()+fillFactorSuffix));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Could not prepare pool \""+getName()+
                        "\". Invalid fill factor: "+
                        config.getProperty(PersonalizationClientManager.poolPrefix+
                                getName()+fillFactorSuffix));
            }
            if (fillFactor < 0 || fillFactor > 1.0) {
                throw new IllegalArgumentException("Could not prepare pool \""+getName()+
                        "\". Invalid fill factor: "+fillFactor);
            }

            // The cast truncates toward zero. Size 5 with fill factor 0.5 gives 2.5, stored as 2;
            // size 10 with fill factor 1.0 gives 10.
            this.minSize = (int)(size * fillFactor);

            // The settings from here on are optional. Each is read only when present and
            // non-empty, and a present but non-numeric value rejects the pool.
            if (config.getProperty(PersonalizationClientManager.poolPrefix+
                    getName()+idleSuffix) != null && config.getProperty(
                        PersonalizationClientManager.poolPrefix+getName()+idleSuffix).length() != 0) {
                try {
                    this.idleTimeout = Long.parseLong(config.getProperty(PersonalizationClientManager.poolPrefix+
                        getName()+idleSuffix));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Could not prepare pool \""+getName()+
                            "\". Invalid idle timeout: "+
                            config.getProperty(PersonalizationClientManager.poolPrefix+
                                    getName()+idleSuffix));
                }
            }
            if (config.getProperty(PersonalizationClientManager.poolPrefix+
                    getName()+loginTimeoutSuffix) != null && config.getProperty(
                        PersonalizationClientManager.poolPrefix+getName()+loginTimeoutSuffix).length() != 0) {
                try {
                    this.loginTimeout = Long.parseLong(config.getProperty(PersonalizationClientManager.poolPrefix+
                            getName()+loginTimeoutSuffix));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Could not prepare pool \""+getName()+
                            "\". Invalid client connect timeout: "+
                            config.getProperty(PersonalizationClientManager.poolPrefix+
                                    getName()+loginTimeoutSuffix));
                }
            }
            if (config.getProperty(PersonalizationClientManager.poolPrefix+
                    getName()+shutdownSuffix) != null && config.getProperty(
                        PersonalizationClientManager.poolPrefix+getName()+shutdownSuffix).length() != 0) {
                try {
                    this.shutdownTimeout = Long.parseLong(config.getProperty(PersonalizationClientManager.poolPrefix+
                            getName()+shutdownSuffix));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Could not prepare pool \""+getName()+
                            "\". Invalid shutdown timeout: "+
                            config.getProperty(PersonalizationClientManager.poolPrefix+
                                    getName()+shutdownSuffix));
                }
            }
            if (config.getProperty(PersonalizationClientManager.poolPrefix+
                    getName()+checkIntervalSuffix) != null && config.getProperty(
                        PersonalizationClientManager.poolPrefix+getName()+checkIntervalSuffix).length() != 0) {
                try {
                    this.checkInterval = Long.parseLong(config.getProperty(PersonalizationClientManager.poolPrefix+
                            getName()+checkIntervalSuffix));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Could not prepare pool \""+getName()+
                            "\". Invalid pool controller interval: "+
                            config.getProperty(PersonalizationClientManager.poolPrefix+
                                    getName()+checkIntervalSuffix));
                }
            }

            // The pool configuration is rebuilt under the prefix <name>.personalization; for
            // example, pool p1's host goes under p1.personalization.host. The same prefix is
            // passed to PersonalizationClientPool together with this Properties.
            this.config = new Properties();
            this.config.setProperty(getName()+suffix+".pool.name", getName());
            this.config.setProperty(getName()+suffix+hostSuffix,
                    PersonalizationClientManager.this.getConnectionData(getConnectionName()).getHost());
            this.config.setProperty(getName()+suffix+portSuffix,
                    Integer.toString(PersonalizationClientManager.this.getConnectionData(getConnectionName()).getPort()));
            this.config.setProperty(getName()+suffix+timeoutSuffix,
                    Integer.toString(PersonalizationClientManager.this.getConnectionData(getConnectionName()).getTimeout()));
            // Credentials are copied only as a pair. Account settings are copied only when the
            // type is present and the entity ID is above -1, which matches the choice made in
            // ConnectionData.getClient.
            if (PersonalizationClientManager.this.getConnectionData(getConnectionName()).getLogin() != null &&
                    PersonalizationClientManager.this.getConnectionData(getConnectionName()).getPassword() != null) {
                this.config.setProperty(getName()+suffix+loginSuffix,
                        PersonalizationClientManager.this.getConnectionData(getConnectionName()).getLogin());
                this.config.setProperty(getName()+suffix+passwordSuffix,
                        PersonalizationClientManager.this.getConnectionData(getConnectionName()).getPassword());
            }
            if (PersonalizationClientManager.this.getConnectionData(getConnectionName()).getAccountType() != null &&
                    PersonalizationClientManager.this.getConnectionData(getConnectionName()).getAccountEntityID() > -1) {
                this.config.setProperty(getName()+suffix+accountTypeSuffix,
                        PersonalizationClientManager.this.getConnectionData(getConnectionName()).getAccountType());
                this.config.setProperty(getName()+suffix+accountEntityIDSuffix,
                        Integer.toString(PersonalizationClientManager.this.getConnectionData(getConnectionName()).getAccountEntityID()));
            }
            // Min connections is the truncated size times fill factor computed above, so it never
            // exceeds max connections.
            this.config.setProperty(getName()+suffix+maxSizeSuffix,
                    Integer.toString(getSize()));
            this.config.setProperty(getName()+suffix+minSizeSuffix,
                    Integer.toString(getMinSize()));
            // Timeouts left at the -1 default, or configured as zero or below, are not written to
            // the pool configuration.
            if (getIdleTimeout() > 0) {
                this.config.setProperty(getName()+suffix+idleSuffix,
                        Long.toString(getIdleTimeout()));
            }
            if (getShutdownTimeout() > 0) {
                this.config.setProperty(getName()+suffix+shutdownSuffix,
                        Long.toString(getShutdownTimeout()));
            }
            if (getLoginTimeout() > 0) {
                this.config.setProperty(getName()+suffix+loginTimeoutSuffix,
                        Long.toString(getLoginTimeout()));
            }
            // Always written, as "true" or "false", unlike the optional timeouts.
            this.config.setProperty(getName()+suffix+checkConnectionsSuffix,
                    (isCheck())?"true":"false");
            // Written unless a value of zero or below was configured, because the default is 5000.
            if (getCheckInterval() > 0) {
                this.config.setProperty(getName()+suffix+checkIntervalSuffix,
                        Long.toString(getCheckInterval()));
            }

            // Lists the final pool configuration key by key, but only when info logging is
            // enabled.
            if (logger.isInfoEnabled()) {
                for (Enumeration e = this.config.keys();e.hasMoreElements(); ) {
                    String key = (String)e.nextElement();
                    // never write the password itself to the log
                    String value = key.endsWith(passwordSuffix) ? "***" : this.config.getProperty(key);
                    logger.info(key+"="+value);
                }
            }
            
            try {
                // Creation failures other than PersonalizationClientException are wrapped as
                // IllegalArgumentException. Both kinds are logged here, then logged again as a
                // warning by the manager, which skips the pool.
                pool = new PersonalizationClientPool(this.config,
                        getName()+suffix);
            } catch (PersonalizationClientException e) {
                logger.error("Coud not prepare pool \""+getName()+"\".", e);
                throw e;
            } catch (Exception e) {
                logger.error("Coud not prepare pool \""+getName()+"\".", e);
                throw new IllegalArgumentException("Coud not prepare pool \""+getName()+"\": "+e);
            }
        }

        public String getName() {
            return this.name;
        }

        public String getConnectionName() {
            return this.connectionName;
        }

        public int getSize() {
            return this.size;
        }

        public int getMinSize() {
            return this.minSize;
        }

        public long getIdleTimeout() {
            return this.idleTimeout;
        }

        public long getShutdownTimeout() {
            return this.shutdownTimeout;
        }

        public long getLoginTimeout() {
            return this.loginTimeout;
        }

        public boolean isCheck() {
            return this.check;
        }

        public long getCheckInterval() {
            return this.checkInterval;
        }

        /**
         * pool is assigned at the end of a successful init, so every PoolData stored in the
         * manager has a pool to delegate to.
         */
        public PersonalizationClient getConnection() throws PersonalizationClientException {
            return pool.getClient();
        }

        public void shutdown() throws PersonalizationClientException {
            if (pool != null) {
                pool.shutdown();
            }
        }

        /**
         * Only positive timeouts are listed. trim removes the trailing space after the last "; "
         * separator.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer("Pool: ");
            sb.append("name=").append(getName()).append("; ");
            sb.append("connection=").append(getConnectionName()).append("; ");
            sb.append("size=").append(Integer.toString(getSize())).append("; ");
            sb.append("minSize=").append(Integer.toString(getMinSize())).append("; ");
            sb.append("check=").append(isCheck()?"true":"false").append("; ");
            
            if (getCheckInterval() > 0) {
                sb.append("checkInterval=").append(Long.toString(getCheckInterval())).append("; ");
            }
            if (getIdleTimeout() > 0) {
                sb.append("idleTimeout=").append(Long.toString(getIdleTimeout())).append("; ");
            }
            if (getShutdownTimeout() > 0) {
                sb.append("shutdownTimeout=").append(Long.toString(getShutdownTimeout())).append("; ");
            }
            if (getLoginTimeout() > 0) {
                sb.append("loginTimeout=").append(Long.toString(getLoginTimeout())).append(".");
            }

            return sb.toString().trim();
        }
    }

    /**
     * Holds the settings of one connection.<name>.personalization.* group and builds a new
     * PersonalizationClient from them on each getClient call.
     */
    class ConnectionData {

        private static final String hostSuffix = ".personalization.host";
        private static final String portSuffix = ".personalization.port";
        private static final String timeoutSuffix = ".personalization.timeout";

        private static final String loginSuffix = ".personalization.login";
        private static final String passwordSuffix = ".personalization.password";

        private static final String accountTypeSuffix = ".personalization.account.type";
        private static final String accountEntityIDSuffix = ".personalization.account.entity.id";

        private String name = null;

        private String host = null;
        private int port;
        /**
         * Used when no timeout key is present.
         */
        private int timeout = 10;

        private String login = null;
        private String password = null;

        private String accountType = null;
        /**
         * Left at 0 when the key is absent, and 0 passes getClient's "above -1" test.
         */
        private int accountEntityID;

        public ConnectionData(String name, Properties config) throws IllegalArgumentException {
            if (name == null || name.trim().length() == 0) {
                throw new IllegalArgumentException("Could not get connection configuration by NULL name.");
            }

            this.name = name;

            if (config == null) {
                throw new IllegalArgumentException("Could not get connection \""+getName()+
                        "\" configuration from NULL.");
            }

            init(config);
        }

        private void init(Properties config) throws IllegalArgumentException {
            // The host is required and must be non-empty.
            this.host = config.getProperty(PersonalizationClientManager.connectionPrefix+
                    getName()+hostSuffix);
            if (this.host == null || this.host.length() == 0) {
                throw new IllegalArgumentException("Could not prepare connection \""+
                        getName()+"\" with NULL host.");
            }

            try {
                // The port is required. A missing key makes trim throw NullPointerException, which
                // is reported as a missing port; non-numeric text is reported with its value. The
                // value is read through the manager's config, which init(Properties) set to the
                // same object passed here.
                this.port = Integer.parseInt(PersonalizationClientManager.this.config.getProperty(
                        PersonalizationClientManager.connectionPrefix+getName()+portSuffix).trim());
            } catch (NullPointerException e) {
                throw new IllegalArgumentException("Could not prepare connection \""+
                        getName()+"\" with NULL port.");
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Illegal int value: "+
                        PersonalizationClientManager.this.config.getProperty(
                            PersonalizationClientManager.connectionPrefix+getName()+portSuffix));
            }

            try {
                // An absent key falls back to the current value, 10, because that value is passed
                // as getProperty's default.
                this.timeout = Integer.parseInt(PersonalizationClientManager.this.config.getProperty(
                        PersonalizationClientManager.connectionPrefix+getName()+timeoutSuffix,
                        Integer.toString(this.timeout)));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Illegal int value: "+
                        PersonalizationClientManager.this.config.getProperty(
                            PersonalizationClientManager.connectionPrefix+getName()+timeoutSuffix));
            }

            // Login and password are optional and may each be null.
            this.login = config.getProperty(PersonalizationClientManager.connectionPrefix+
                    getName()+loginSuffix);
            this.password = config.getProperty(PersonalizationClientManager.connectionPrefix+
                    getName()+passwordSuffix);

            // The account type is optional; the entity ID below keeps 0 through the same
            // getProperty default when its key is absent.
            this.accountType = config.getProperty(PersonalizationClientManager.connectionPrefix+
                    getName()+accountTypeSuffix);
            try {
                this.accountEntityID = Integer.parseInt(PersonalizationClientManager.this.config.getProperty(
                        PersonalizationClientManager.connectionPrefix+getName()+accountEntityIDSuffix,
                        Integer.toString(this.accountEntityID)));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Illegal int value: "+
                        PersonalizationClientManager.this.config.getProperty(
                            PersonalizationClientManager.connectionPrefix+getName()+accountEntityIDSuffix));
            }
        }

        public String getName() {
            return this.name;
        }

        public String getHost() {
            return this.host;
        }

        public int getPort() {
            return this.port;
        }

        public int getTimeout() {
            return this.timeout;
        }

        public String getLogin() {
            return this.login;
        }

        public String getPassword() {
            return this.password;
        }

        public String getAccountType() {
            return this.accountType;
        }

        public int getAccountEntityID() {
            return this.accountEntityID;
        }
        
        public PersonalizationClient getClient() throws PersonalizationClientException {
            // Chooses a constructor by precedence. Login and password together come first, then an
            // account type with an entity ID above -1, and otherwise only host, port and timeout.
            // For example, a set type with no ID key takes the account branch with ID 0.
            if (this.login != null && this.password != null) {
                return new PersonalizationClient(
                     getHost(),
                     getPort(),
                     getTimeout(),
                     this.login,
                     this.password
                );
            } else if (this.accountType != null && this.accountEntityID > -1) {
                return new PersonalizationClient(
                     getHost(),
                     getPort(),
                     getTimeout(),
                     this.accountType,
                     this.accountEntityID
                );
            } else {
                return new PersonalizationClient(
                     getHost(),
                     getPort(),
                     getTimeout()
                );
            }
        }

        /**
         * The password appears only as *** or null, so the manager can log this string after it
         * builds each connection.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer("ConnectionData: ");
            sb.append("name=").append(getName()).append("; ");
            sb.append("host=").append(getHost()).append("; ");
            sb.append("port=").append(getPort()).append("; ");
            sb.append("timeout=").append(getTimeout()).append("; ");
            sb.append("login=").append(getLogin()).append("; ");
            sb.append("password=").append(getPassword() == null ? "null" : "***").append("; ");
            sb.append("accountType=").append(getAccountType()).append("; ");
            sb.append("accountEntityID=").append(getAccountEntityID()).append(".");

            return sb.toString();
        }
    }
}
